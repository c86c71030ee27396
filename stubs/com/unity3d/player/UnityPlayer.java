package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): each message the SDK sends to
 * Unity is logged under the tag "Unity" as "object.method: message".
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + ": " + message);
    }
}
