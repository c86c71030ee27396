/*
 * Rewarded video ad callbacks for load success, load failure with an error string, playback start
 * and completion, click and close.
 */
package com.solnevik.advert.callback;

/**
 * 视频广告回调
 */
public interface RewardedAdListener {

    public void onRewardedVideoLoadSuccess();

    public void onRewardedVideoLoadFailure(String error);

    public void onRewardedVideoStarted();

    public void onRewardedVideoCompleted();

    public void onRewardedVideoClicked();

    public void onRewardedVideoClosed();

}
