package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng analytics (not served here): logs each event it gets under the tag "Umeng".
 */
public class MobclickAgent {
    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Log.i("Umeng", eventId + " " + map);
    }
}
