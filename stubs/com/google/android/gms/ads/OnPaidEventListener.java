package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' OnPaidEventListener (the ads SDK is not served here).
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
