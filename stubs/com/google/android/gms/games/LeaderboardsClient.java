package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games Services v2's LeaderboardsClient (not served here). It keeps every score
 * submitted to each leaderboard (in memory, higher is better); a time span counts the scores
 * submitted since the start of the local day (0), week (1) or ever (2), each player's best one,
 * ranked among the players'. Other spans fail. The leaderboard screens are Intents (actions
 * {@link #LEADERBOARDS_SCREEN}, {@link #LEADERBOARD_SCREEN}) the caller starts.
 */
public class LeaderboardsClient {
    public static final String LEADERBOARDS_SCREEN = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String LEADERBOARD_SCREEN = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    private static final Map<String, List<Submitted>> submitted = new HashMap<>();
    private final Context context;

    private static class Submitted {
        final GoogleSignInAccount player;
        final long score;
        final long time = System.currentTimeMillis();

        Submitted(GoogleSignInAccount player, long score) {
            this.player = player;
            this.score = score;
        }
    }

    LeaderboardsClient(Context context) {
        this.context = context;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.answer(() -> {
            PlayGames.player(context);
            return new Intent(LEADERBOARDS_SCREEN);
        });
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
        return PlayGames.answer(() -> {
            PlayGames.player(context);
            since(timeSpan);
            return new Intent(LEADERBOARD_SCREEN).putExtra("leaderboardId", leaderboardId)
                    .putExtra("timeSpan", timeSpan).putExtra("collection", collection);
        });
    }

    /** Fire and forget: with nobody signed in the score is dropped. */
    public void submitScore(String leaderboardId, long score) {
        PlayGames.answer(() -> {
            List<Submitted> scores = submitted.get(leaderboardId);
            if (scores == null) {
                submitted.put(leaderboardId, scores = new ArrayList<>());
            }
            return scores.add(new Submitted(PlayGames.player(context), score));
        });
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        return PlayGames.answer(() -> {
            String me = PlayGames.player(context).getId();
            long since = since(timeSpan);
            Map<String, Submitted> best = new HashMap<>();
            for (Submitted s : submitted.getOrDefault(leaderboardId, new ArrayList<>())) {
                Submitted old = best.get(s.player.getId());
                if (s.time >= since && (old == null || s.score > old.score)) {
                    best.put(s.player.getId(), s);
                }
            }
            Submitted mine = best.get(me);
            if (mine == null) {
                return new AnnotatedData<>(null);
            }
            long rank = 1;
            for (Submitted s : best.values()) {
                if (s.score > mine.score) rank++;
            }
            String icon = mine.player.getPhotoUrl() == null ? null : mine.player.getPhotoUrl().toString();
            return new AnnotatedData<>(new LeaderboardScore(rank, mine.score, mine.player.getDisplayName(), icon));
        });
    }

    /** Start of the time span in milliseconds. */
    private static long since(int timeSpan) {
        if (timeSpan == 2) return 0;
        if (timeSpan != 0 && timeSpan != 1) throw new IllegalArgumentException("Unknown time span " + timeSpan);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (timeSpan == 1) start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        return start.getTimeInMillis();
    }
}
