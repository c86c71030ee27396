package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (not served here): the "me" request, answered on
 * the main looper with the asked fields of the token's account (picture as picture.data.url).
 * A token that is no longer the current one (logged out, or replaced by a later login) gets the
 * Graph's error 190 instead.
 */
public class GraphRequest {
    /** Error code and text the Graph gives a request without an access token. */
    public static final FacebookRequestError NO_TOKEN =
            new FacebookRequestError(104, "An access token is required to request this resource.");
    /** Error code and text the Graph gives a request with the token of a session that ended. */
    public static final FacebookRequestError LOGGED_OUT = new FacebookRequestError(190,
            "Error validating access token: The session is invalid because the user logged out.");

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = accessToken == null ? new GraphResponse(null, NO_TOKEN)
                    : accessToken != AccessToken.getCurrentAccessToken() ? new GraphResponse(null, LOGGED_OUT)
                    : new GraphResponse(me(accessToken.account), null);
            callback.onCompleted(response.getJSONObject(), response);
        });
    }

    private JSONObject me(Bundle account) {
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                String value = account.getString(field);
                if (value == null) continue;
                me.put(field, field.equals("picture")
                        ? new JSONObject().put("data", new JSONObject().put("url", value)) : value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
