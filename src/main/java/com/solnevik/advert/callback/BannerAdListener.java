/*
 * Banner ad callbacks for load, failure with a message, and click.
 */
package com.solnevik.advert.callback;

/**
 * 横幅广告回调
 */
public interface BannerAdListener {

    public void onBannerLoaded();

    public void onBannerFailed(String errorStr);

    public void onBannerClicked();
}
