/*
 * Loads one app-open ad at a time and shows it over the activity last started or resumed, which it
 * tracks by registering itself for lifecycle callbacks in the constructor. fetchAd and the load
 * callback share isLoadingAd and appOpenAd, so at most one ad is held or loading. A shown ad is
 * dropped on dismissal or show failure, and the next one is fetched with the last unit id.
 */
package com.code.advert;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.core.utils.LogUtils;

/**
 * 开屏广告：fetchAd 加载，showAdIfAvailable 在前台的 Activity 上展示，关闭后加载下一个
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppOpenManager";
    private final Application application;
    private AppOpenAd appOpenAd;
    private String adUnitId;
    private boolean isLoadingAd;
    private boolean isShowingAd;
    /**
     * Starts from the ad manager's static activity so a show can work before any lifecycle
     * callback arrives; onActivityStarted and onActivityResumed replace it.
     */
    private Activity currentActivity = SolneVikAdManager.mActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void fetchAd(String adUnitId) {
        this.adUnitId = adUnitId;
        // The id is stored even when the load is skipped, so a refetch after a show uses the
        // newest unit id; a load in flight or an unshown ad blocks a second load.
        if (isLoadingAd || appOpenAd != null) {
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(application, adUnitId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
                isLoadingAd = false;
                LogUtils.d(TAG, "onAppOpenAdLoaded " + adUnitId);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load leaves appOpenAd null, so the next fetchAd call tries again;
                // nothing retries by itself.
                isLoadingAd = false;
                LogUtils.e(TAG, "onAppOpenAdFailedToLoad " + loadAdError.getMessage());
            }
        });
    }

    public void showAdIfAvailable() {
        // Nothing is shown while another ad is on screen, before a load has finished, or after the
        // tracked activity was destroyed.
        if (isShowingAd || appOpenAd == null || currentActivity == null) {
            LogUtils.d(TAG, "no app open ad to show (showing: " + isShowingAd + ")");
            return;
        }
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                LogUtils.d(TAG, "onAppOpenAdShowed " + adUnitId);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                LogUtils.e(TAG, "onAppOpenAdFailedToShow " + adError.getMessage());
                // Clearing the ad before fetchAd lets the load proceed, since fetchAd returns
                // early while appOpenAd is set.
                appOpenAd = null;
                isShowingAd = false;
                fetchAd(adUnitId);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                LogUtils.d(TAG, "onAppOpenAdDismissed " + adUnitId);
                appOpenAd = null;
                isShowingAd = false;
                fetchAd(adUnitId);
            }
        });
        // Set before show so a second call during display is turned away.
        isShowingAd = true;
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference only when the destroyed activity is the tracked one, so a
        // background activity's destruction keeps the current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
