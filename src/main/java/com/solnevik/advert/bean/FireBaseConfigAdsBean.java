/*
 * Holds the ad unit id lists for each ad format. It has only getters, so Gson fills the fields by
 * reflection, and any list absent from the JSON stays null.
 */
package com.solnevik.advert.bean;

import java.util.List;

/**
 * 广告ID配置（jsonAds），Gson 解析与生成用同样的字段名
 */
public class FireBaseConfigAdsBean {
    private List<String> bannerIds;
    private List<String> interstIds;
    private List<String> videoIds;
    private List<String> rewardedInterstitiaIds;
    private List<String> openIds;

    public List<String> getBannerIds() {
        return bannerIds;
    }

    public List<String> getInterstIds() {
        return interstIds;
    }

    public List<String> getVideoIds() {
        return videoIds;
    }

    public List<String> getRewardedInterstitiaIds() {
        return rewardedInterstitiaIds;
    }

    public List<String> getOpenIds() {
        return openIds;
    }
}
