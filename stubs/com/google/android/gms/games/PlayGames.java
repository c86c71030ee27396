package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Games Services v2's PlayGames (not served here): hands out the clients. The
 * player is the account the Google Sign-In stand-in holds (GoogleSignIn.getLastSignedInAccount);
 * with none, the clients' tasks fail with ApiException SIGN_IN_REQUIRED. Every task completes on
 * the main looper.
 */
public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(activity);
    }

    /** The signed-in player's account. */
    static GoogleSignInAccount player(Context context) throws ApiException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return account;
    }

    /** Does the work on the main looper; the task ends with its answer or its exception. */
    static <T> Task<T> answer(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
