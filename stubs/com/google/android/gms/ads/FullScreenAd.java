package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Supplier;

/**
 * Part of the Google Mobile Ads stand-in (no class of the real SDK): what its full-screen formats
 * share. A load answers on the main looper; showing reports shown, the impression and its paid
 * event, the reward (rewarded kinds), then dismissed by the user. An ad shows once; a second show
 * fails to show.
 */
public abstract class FullScreenAd {
    static final String ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    private final Context context;
    private final String adUnitId;
    private final long valueMicros;
    private final ResponseInfo responseInfo = new ResponseInfo(ADAPTER);
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(Context context, String adUnitId, long valueMicros) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.valueMicros = valueMicros;
    }

    protected static <T extends FullScreenAd> void fetch(String adUnitId, Supplier<T> ad, AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = MobileAds.check(adUnitId);
            if (error == null) callback.onAdLoaded(ad.get());
            else callback.onAdFailedToLoad(error);
        });
    }

    /**
     * The context the ad was loaded with.
     */
    public Context getContext() {
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    protected void present(Activity activity, OnUserEarnedRewardListener reward) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        OnPaidEventListener paid = onPaidEventListener;
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", AdError.DOMAIN));
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paid != null) paid.onPaidEvent(MobileAds.impression(valueMicros));
            if (reward != null) reward.onUserEarnedReward(new RewardItem() {
            });
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
