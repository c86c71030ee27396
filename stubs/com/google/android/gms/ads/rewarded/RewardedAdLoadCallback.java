package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Stand-in for Google Mobile Ads' RewardedAdLoadCallback (the ads SDK is not served here).
 */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
