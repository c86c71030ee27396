package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served here): a banner's events.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
