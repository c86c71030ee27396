/*
 * Rewarded interstitial callbacks that pass Google Mobile Ads types through: a LoadAdError on load
 * failure, an AdError when full-screen display fails, and the RewardItem earned, plus shown and
 * dismissed events.
 */
package com.solnevik.advert.callback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface RewardedInterstitialAdListener {

    public void onAdLoaded();

    public void onAdFailedToLoad(LoadAdError adError);

    public void onAdFailedToShowFullScreenContent(AdError adError);

    public void onAdShowedFullScreenContent();

    public void onAdDismissedFullScreenContent();

    public void onUserEarnedReward(RewardItem rewardItem);

}
