package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served here). It also holds the
 * stand-in's plain ad network: an ad unit id of AdMob's form (ca-app-pub-DIGITS/DIGITS) loads,
 * any other fails with code 1; each impression pays the format's price in USD micros.
 */
public class MobileAds {
    static final String TAG = "MobileAds";
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static final int PRECISION_ESTIMATED = 1;

    public static void initialize(Context context) {
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    /**
     * The network's answer to a load: null when the ad unit id is served, else the error.
     */
    static LoadAdError check(String adUnitId) {
        if (adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches()) return null;
        return new LoadAdError(1, "Invalid ad unit id: " + adUnitId, AdError.DOMAIN);
    }

    static AdValue impression(long valueMicros) {
        return new AdValue(PRECISION_ESTIMATED, "USD", valueMicros);
    }
}
