package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for Play Games Services v2's PlayGamesSdk (not served here). The stand-in keeps no
 * connection to set up: its clients read the signed-in Google account when they answer.
 */
public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
