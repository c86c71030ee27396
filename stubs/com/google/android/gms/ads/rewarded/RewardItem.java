package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' RewardItem (the ads SDK is not served here): the reward the
 * user earned.
 */
public interface RewardItem {
}
