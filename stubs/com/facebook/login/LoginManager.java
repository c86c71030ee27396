package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (not served here). logInWithReadPermissions starts
 * the login screen (action {@link #LOGIN_SCREEN}) for result; the result's extras are the account
 * the user logged in with ("id", "name", "email", "picture" url, "graph_domain"): it becomes the
 * current AccessToken and reaches the callback. No account or RESULT_CANCELED: onCancel; an
 * "error" extra: onError.
 */
public class LoginManager {
    public static final String LOGIN_SCREEN = "com.facebook.LOGIN";
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback, data -> {
            if (data == null || data.getStringExtra("id") == null) return null;
            AccessToken token = new AccessToken(data.getExtras());
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent screen = new Intent(LOGIN_SCREEN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(screen, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
