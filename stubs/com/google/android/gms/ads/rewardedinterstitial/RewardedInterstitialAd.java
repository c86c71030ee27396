package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for Google Mobile Ads' RewardedInterstitialAd (the ads SDK is not served here); see
 * FullScreenAd.
 */
public class RewardedInterstitialAd extends FullScreenAd {
    private RewardedInterstitialAd(Context context, String adUnitId) {
        super(context, adUnitId, 9000); // the stand-in network's price per impression
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback callback) {
        fetch(adUnitId, () -> new RewardedInterstitialAd(context, adUnitId), callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, listener);
    }
}
