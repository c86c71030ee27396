package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for IronSource's mediation SDK (not served here): it is told when the game's activity
 * resumes and pauses, and logs it under the tag "IronSource".
 */
public class IronSource {
    private static final String TAG = "IronSource";

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity.getLocalClassName());
    }
}
