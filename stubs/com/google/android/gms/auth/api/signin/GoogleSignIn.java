package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * Stand-in for play-services-auth's GoogleSignIn (not served here). The sign-in screen
 * (GoogleSignInClient.getSignInIntent, action {@link #SIGN_IN_SCREEN}) returns the chosen account
 * in its result's extras: "id", "email", "displayName", "photoUrl". getSignedInAccountFromIntent
 * makes a real GoogleSignInAccount of it, with an ID token (an unsigned JWT for the server client
 * id) when the options asked for one, or fails with ApiException status 12501 when the result
 * holds no account. That account stays signed in until GoogleSignInClient.signOut completes;
 * anyone reads it with getLastSignedInAccount(context) (null when nobody is signed in).
 */
public final class GoogleSignIn {
    public static final String SIGN_IN_SCREEN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** SIGN_IN_CANCELLED: the screen gave no account. */
    private static final int SIGN_IN_CANCELLED = 12501;
    /** Options of the sign-in screen last started. */
    static GoogleSignInOptions requested = GoogleSignInOptions.DEFAULT_SIGN_IN;
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String email = data.getStringExtra("email"), photo = data.getStringExtra("photoUrl");
        long now = System.currentTimeMillis() / 1000;
        String idToken = requested.isIdTokenRequested() ? idToken(requested.getServerClientId(), id, email, now) : null;
        // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expiry s, obfuscated id, scopes)
        signedIn = GoogleSignInAccount.zaa(id, idToken, email, data.getStringExtra("displayName"), null, null,
                photo == null ? null : Uri.parse(photo), now + 3600, id, new HashSet<Scope>(requested.getScopes()));
        return Tasks.forResult(signedIn);
    }

    private static String idToken(String audience, String subject, String email, long now) {
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                    .put("sub", subject).put("email", email).put("iat", now).put("exp", now + 3600);
            return base64("{\"alg\":\"none\"}") + "." + base64(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
