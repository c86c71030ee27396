package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdLoadCallback (the ads SDK is not served here): the answer to
 * a full-screen ad's load.
 */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
