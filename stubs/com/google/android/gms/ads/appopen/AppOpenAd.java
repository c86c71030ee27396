package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Stand-in for Google Mobile Ads' AppOpenAd and its load callback (the ads SDK is not served
 * here); see FullScreenAd.
 */
public class AppOpenAd extends FullScreenAd {
    private AppOpenAd(Context context, String adUnitId) {
        super(context, adUnitId, 6000); // the stand-in network's price per impression
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback callback) {
        fetch(adUnitId, () -> new AppOpenAd(context, adUnitId), callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
