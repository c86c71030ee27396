package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for Google Mobile Ads' RewardedAd (the ads SDK is not served here); see FullScreenAd.
 */
public class RewardedAd extends FullScreenAd {
    private RewardedAd(Context context, String adUnitId) {
        super(context, adUnitId, 12000); // the stand-in network's price per impression
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        fetch(adUnitId, () -> new RewardedAd(context, adUnitId), callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, listener);
    }
}
