package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games Services v2's GamesSignInClient (not served here). The player is
 * authenticated while the Google Sign-In stand-in holds a signed-in account; signIn shows no screen
 * of its own (the account comes from the Google sign-in screen) and answers like isAuthenticated.
 */
public class GamesSignInClient {
    private final Context context;

    GamesSignInClient(Context context) {
        this.context = context;
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return PlayGames.answer(() -> new AuthenticationResult(GoogleSignIn.getLastSignedInAccount(context) != null));
    }
}
