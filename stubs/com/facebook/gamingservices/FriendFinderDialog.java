package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

/**
 * Stand-in for the Facebook SDK's FriendFinderDialog (not served here): show() starts the friend
 * finder screen (action {@link #SCREEN}) for result, which answers through the CallbackManager
 * (RESULT_OK: onSuccess, RESULT_CANCELED: onCancel, an "error" extra: onError).
 */
public class FriendFinderDialog {
    public static final String SCREEN = "com.facebook.gamingservices.FRIEND_FINDER";
    private static final int REQUEST_CODE = 0xface + 9;
    private final Activity activity;

    public static class Result {
    }

    public FriendFinderDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback, data -> new Result());
    }

    public void show() {
        activity.startActivityForResult(new Intent(SCREEN), REQUEST_CODE);
    }
}
