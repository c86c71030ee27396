package com.google.android.gms.games.leaderboard;

import java.text.NumberFormat;

/**
 * Stand-in for Play Games Services v2's LeaderboardScore (not served here): a player's best score
 * in one time span of a leaderboard, with its rank there.
 */
public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final String holderName;
    private final String holderIconUrl;

    public LeaderboardScore(long rank, long rawScore, String holderName, String holderIconUrl) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.holderName = holderName;
        this.holderIconUrl = holderIconUrl;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return NumberFormat.getInstance().format(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        return NumberFormat.getInstance().format(rawScore);
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public String getScoreHolderIconImageUrl() {
        return holderIconUrl;
    }
}
