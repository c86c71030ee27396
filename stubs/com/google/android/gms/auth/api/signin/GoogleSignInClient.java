package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for play-services-auth's GoogleSignInClient (not served here): the sign-in screen's
 * Intent for its options, and signOut, which forgets the signed-in account (see GoogleSignIn)
 * and completes its task on the main looper.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.requested = options;
        return new Intent(GoogleSignIn.SIGN_IN_SCREEN);
    }

    public Task<Void> signOut() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            GoogleSignIn.signedIn = null;
            source.setResult(null);
        });
        return source.getTask();
    }
}
