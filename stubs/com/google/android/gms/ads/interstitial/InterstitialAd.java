package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not served here); see FullScreenAd.
 */
public class InterstitialAd extends FullScreenAd {
    private InterstitialAd(Context context, String adUnitId) {
        super(context, adUnitId, 4000); // the stand-in network's price per impression
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        fetch(adUnitId, () -> new InterstitialAd(context, adUnitId), callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
