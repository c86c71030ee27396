package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's initialisation (not served here): keeps the application id
 * and logs the initialisation.
 */
public class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + applicationId + " for " + context.getPackageName());
    }
}
