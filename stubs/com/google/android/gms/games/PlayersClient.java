package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games Services v2's PlayersClient (not served here): the current player is the
 * signed-in Google account.
 */
public class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<Player> getCurrentPlayer() {
        return PlayGames.answer(() -> new Player(PlayGames.player(context)));
    }
}
