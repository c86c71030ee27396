package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the Facebook SDK's CallbackManagerImpl (not served here). A Facebook screen's
 * result reaches the callback registered for its request code: an "error" extra gives onError,
 * RESULT_OK gives onSuccess with what the screen's result makes (null: nothing came, onCancel),
 * any other result onCancel.
 */
public class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    private interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, Function<Intent, T> result) {
        callbacks.put(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            T value = resultCode == Activity.RESULT_OK && error == null ? result.apply(data) : null;
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (value == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(value);
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
