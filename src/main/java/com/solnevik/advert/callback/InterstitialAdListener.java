/*
 * Interstitial ad callbacks covering load, failure with a message, being shown, click and
 * dismissal.
 */
package com.solnevik.advert.callback;

/**
 * 插屏广告回调
 */
public interface InterstitialAdListener {

    public void onInterstitialLoaded();

    public void onInterstitialFailed(String errorStr);

    public void onInterstitialShown();

    public void onInterstitialClicked();

    public void onInterstitialDismissed();

}
