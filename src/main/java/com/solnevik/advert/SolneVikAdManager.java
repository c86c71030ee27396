/*
 * Singleton that loads, caches and shows Google Mobile Ads banner, interstitial, rewarded,
 * rewarded-interstitial and app-open ads for a Unity game, and reports their events to Unity
 * through UnityPlayerBridge, to StatisticsManager, to AppsFlyer and to ApiManager. initUnityAdSdk
 * has to run first: it stores the Activity, parses a JSON config into one list of unit IDs per
 * format, and then initializes MobileAds and the app-open manager. Most load and show methods
 * return early while the Activity or their unit list is missing. Rewarded and
 * rewarded-interstitial ads are cached per unit ID in hash maps, where a null value marks a unit
 * that still needs loading, while banner and interstitial units are taken in turn through an
 * index. Nearly all SDK work is posted to the main looper, and autoLoad repeats the preload pass
 * every repeatTime milliseconds.
 */
package com.solnevik.advert;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.code.advert.AppOpenManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.advert.callback.BannerAdListener;
import com.solnevik.advert.callback.InterstitialAdListener;
import com.solnevik.advert.callback.RewardedAdListener;
import com.solnevik.advert.callback.RewardedInterstitialAdListener;
import com.solnevik.api.ApiManager;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.AdvertisingIdClient;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.statistics.R;
import com.solnevik.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Per-format state lives in the one instance returned by getInstance. The Activity, the app-open
 * manager and the timing values are static, so any code in the process sees the same values.
 */
public class SolneVikAdManager {
    private static final String TAG = "SolneVikAdManager";
    /**
     * Optional Java-side callbacks. Each is null-checked before every use, so leaving one unset is
     * allowed; events for that format then go only to Unity and statistics.
     */
    private RewardedAdListener mRewardedAdListener;
    private BannerAdListener mBannerAdListener;
    private InterstitialAdListener mInterstitialAdListener;
    private RewardedInterstitialAdListener mRewardedInterstitialAdListener;
    /**
     * Unit ID lists filled by initUnityAdSdk. Each stays null unless the config supplies a
     * non-empty list, which is why callers test both null and isEmpty before using one.
     */
    private List<String> rewardedVideoAdUnits;
    private List<String> rewardedInterstitialAdUnits;
    private List<String> bannerAdUnits;
    private List<String> interstitialAdUnits;
    private List<String> openIds;
    /**
     * Index into bannerAdUnits, and on the next line into interstitialAdUnits. Each advances after
     * a request and wraps to 0 when it reaches its list size.
     */
    private int bannerIndex = 0;
    private int interstitialIndex = 0;
    /**
     * The single banner view. It is created and attached on the first loadAndShowBannerAd, and
     * later calls reuse it, so its position and unit ID are set by that first call.
     */
    private AdView adView;
    /**
     * Most recent successfully loaded interstitial. It is set to null after being shown and when a
     * load fails, so an interstitial object is shown at most once.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Handler and self-reposting task behind autoLoad's repeating preload loop.
     */
    private Handler mHandler;
    private Runnable runnable;
    /**
     * 20 minutes, or 1,200,000 ms. Once more than this has passed since localTime, the preload
     * passes reload every unit, including units that already have a cached ad.
     */
    private static long maxValidateTime = 20 * 60 * 1000;
    /**
     * Time of the last preload request. The rewarded and rewarded-interstitial passes both read
     * and reset it, so a request in either pass restarts the age check for both.
     */
    private static long localTime = System.currentTimeMillis();
    private static long overTime = 30 * 1000;
    /**
     * Delay between autoLoad passes, 2 minutes or 120,000 ms by default. setRepeatTime replaces it
     * with a value given in seconds.
     */
    private static long repeatTime = 2 * 60 * 1000;
    /**
     * Rewarded cache keyed by unit ID. A non-null value is a loaded ad ready to show. A null value
     * or an absent key means the unit must be loaded. The load callbacks write this map, and the
     * has and show methods read it.
     */
    private HashMap<String, RewardedAd> rewardedAdHashMap = new HashMap<>();
    /**
     * Rewarded-interstitial cache with the same rule: a non-null value means ready, while null or
     * absent means the unit must be loaded.
     */
    private HashMap<String, RewardedInterstitialAd> rewardedInterstitialAdHashMap = new HashMap<>();
    private static SolneVikAdManager instance = null;
    /**
     * Public static Activity set by initUnityAdSdk. Every load and show uses it as the context,
     * and the resume and pause hooks do nothing while it is null.
     */
    public static Activity mActivity;
    /**
     * Created in sdkInit. fetchAd and showAdIfAvailable dereference it directly, so initialization
     * has to have finished before either call.
     */
    private static AppOpenManager appOpenManager;

    private SolneVikAdManager() {
    }

    /**
     * Creates the instance lazily inside a lock on the class, so concurrent first calls still end
     * up sharing one object.
     */
    public static SolneVikAdManager getInstance() {
        synchronized (SolneVikAdManager.class) {
            if (instance == null) {
                instance = new SolneVikAdManager();
            }
        }
        return instance;
    }

    /**
     * Returns a new Handler bound to the main looper on each call. Posting through it moves work
     * to the UI thread, whichever thread called in.
     */
    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * 获取Ad ID
     */
    public void getADID(Activity activity) {
        // The advertising ID lookup runs on its own single-thread executor rather than the
        // caller's thread. The ID, or an empty string if any exception is thrown, is sent to Unity
        // as onGetADID.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String adid = AdvertisingIdClient.getGoogleAdId(activity);
                    LogUtils.e(TAG, "adid:" + adid);
                    sendMsg("onGetADID", adid);

                } catch (Exception e) {
                    e.printStackTrace();
                    sendMsg("onGetADID", "");
                }
            }
        });
        // shutdown still lets the queued lookup finish and then ends the thread, so each call gets
        // its own short-lived executor.
        threadPool.shutdown();
    }

    /**
     * 初始化广告
     *
     * @param jsonAds
     */
    public void initUnityAdSdk(Activity activity, String jsonAds, String appid) {
        // Without an Activity nothing is stored, no config is parsed and the SDK is not
        // initialized.
        if (activity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }

        // Stores the Activity for all later loads and shows. It also replaces the rewarded cache
        // with an empty map, so a repeated init starts with no ready rewarded ads.
        mActivity = activity;
        rewardedAdHashMap = new HashMap<>();
        // Parsing and SDK init are posted to the Activity's main looper. The unit lists are
        // therefore filled after this method returns, not during the call.
        Handler handler = new Handler(activity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each list is replaced only when the config has a non-empty list for it. An
                    // absent or empty entry leaves any list from an earlier call in place.
                    FireBaseConfigAdsBean fireBaseConfigAdsBean = new Gson().fromJson(jsonAds, FireBaseConfigAdsBean.class);
                    if (fireBaseConfigAdsBean.getBannerIds() != null && !fireBaseConfigAdsBean.getBannerIds().isEmpty()) {
                        bannerAdUnits = new ArrayList<>();
                        bannerAdUnits.addAll(fireBaseConfigAdsBean.getBannerIds());
                    }
                    if (fireBaseConfigAdsBean.getInterstIds() != null && !fireBaseConfigAdsBean.getInterstIds().isEmpty()) {
                        interstitialAdUnits = new ArrayList<>();
                        interstitialAdUnits.addAll(fireBaseConfigAdsBean.getInterstIds());
                    }
                    if (fireBaseConfigAdsBean.getVideoIds() != null && !fireBaseConfigAdsBean.getVideoIds().isEmpty()) {
                        rewardedVideoAdUnits = new ArrayList<>();
                        rewardedVideoAdUnits.addAll(fireBaseConfigAdsBean.getVideoIds());
                    }

                    if (fireBaseConfigAdsBean.getRewardedInterstitiaIds() != null && !fireBaseConfigAdsBean.getRewardedInterstitiaIds().isEmpty()) {
                        rewardedInterstitialAdUnits = new ArrayList<>();
                        rewardedInterstitialAdUnits.addAll(fireBaseConfigAdsBean.getRewardedInterstitiaIds());
                    }

                    if (fireBaseConfigAdsBean.getOpenIds() != null && !fireBaseConfigAdsBean.getOpenIds().isEmpty()) {
                        openIds = new ArrayList<>();
                        openIds.addAll(fireBaseConfigAdsBean.getOpenIds());
                    }
                } catch (Exception e) {
                    // A malformed JSON string is logged and swallowed here, and SDK initialization
                    // below still runs.
                    e.printStackTrace();
                    LogUtils.e(TAG, "广告ID的json字符串错误");
                }
                // All four branches make the same sdkInit call, so MobileAds and the app-open
                // manager are initialized even when no unit list was found.
                if (rewardedVideoAdUnits != null && !rewardedVideoAdUnits.isEmpty()) {
                    sdkInit(activity, appid);
                } else if (bannerAdUnits != null && !bannerAdUnits.isEmpty()) {
                    sdkInit(activity, appid);
                } else if (interstitialAdUnits != null && !interstitialAdUnits.isEmpty()) {
                    sdkInit(activity, appid);
                } else {
                    sdkInit(activity, appid);
                }
            }
        });

    }


    /**
     * 广告预加载频率
     *
     * @param repeat
     */
    public static void setRepeatTime(int repeat) {
        // Takes seconds and stores milliseconds, so 90 becomes 90,000. An autoLoad loop that is
        // already running picks up the new value the next time it reposts itself.
        repeatTime = repeat * 1000;
    }

    /**
     * 初始化SDK
     */
    private void sdkInit(Activity mContext, String appid) {
        if (mContext == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        // MobileAds is initialized with the Activity. The app-open manager is given the
        // Application rather than the Activity.
        MobileAds.initialize(mContext);
        appOpenManager = new AppOpenManager(mContext.getApplication());

    }

    /**
     * Requests an app-open ad only for openIds.get(0). The request is posted to the main thread
     * after the list check.
     */
    public void fetchAd() {
        if (openIds == null || openIds.isEmpty()) {
            LogUtils.e("openIds isEmpty ");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                appOpenManager.fetchAd(openIds.get(0));
            }
        });

    }

    /***
     * 显示加载的广告
     */
    public void showAdIfAvailable() {

        // Posts to the main thread and leaves it to the app-open manager to decide whether a
        // loaded ad exists to show.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                appOpenManager.showAdIfAvailable();
            }
        });

    }


    /**
     * 创建并且加载视频广告
     *
     * @param adUnitId
     */
    private void createAndLoadRewardedAd(String adUnitId) {
        // Loads one rewarded ad for adUnitId using the stored Activity. The outcome is recorded in
        // rewardedAdHashMap under that ID, which is how the has and show methods learn about it.
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(mActivity, adUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // Caching under the unit ID is what makes hasRewardedVideo report this
                        // unit as ready and lets showRewardedVideoAd play it.
                        rewardedAdHashMap.put(adUnitId, rewardedAd);
                        sendMsg("onRewardedVideoLoadSuccess", adUnitId);
                        StatisticsManager.customEvent("onRewardedVideoLoadSuccess", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoLoadSuccess();
                        }
                        LogUtils.d("onRewardedVideoLoadSuccess", adUnitId);

                        // This listener only logs the paid value. showRewardedVideoAd sets a
                        // reporting listener on the same ad before showing it, which takes the
                        // place of this one.
                        rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(@NonNull AdValue adValue) {
                                Log.d("MyApp", String.format("Paid event of value %d microcents in currency %s of precision %s%n occurred" +
                                                " for ad unit %s from ad network %s.",
                                        adValue.getValueMicros(),
                                        adValue.getCurrencyCode(),
                                        adValue.getPrecisionType(),
                                        rewardedAd.getAdUnitId(),
                                        rewardedAd.getResponseInfo().getMediationAdapterClassName()));
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d("SolneVikAdManager", loadAdError.getMessage());
                        // Storing null instead of removing the key keeps the map non-empty even
                        // when no ad is ready. That is why the readiness checks look at each
                        // unit's value, and why the next preload pass retries this unit.
                        rewardedAdHashMap.put(adUnitId, null);
                        Log.d("SolneVikAdManager", "onRewardedVideoLoadFailure" + loadAdError.toString());

                        // Unity receives the error text here, not the unit ID. The statistics
                        // event carries the unit ID.
                        sendMsg("onRewardedVideoLoadFailure", loadAdError.toString());
                        StatisticsManager.customEvent("onRewardedVideoLoadFailure", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoLoadFailure(loadAdError.toString());
                        }
                    }
                });


    }


    /**
     * adPosition 0, 1 and 2 place the banner at top start, top centre and top end. 3 centres it.
     * 4, 5 and 6 place it at bottom start, bottom centre and bottom end. Any other value leaves
     * the FrameLayout default gravity. The banner uses AdSize.BANNER.
     */
    public void loadAndShowBannerAd(int adPosition, int size) {

        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (bannerAdUnits == null || bannerAdUnits.isEmpty()) {
            LogUtils.e(TAG, "banner Id不能为空");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The view is built and attached only when none exists yet. Later calls skip this
                // block, make the existing view visible and request a fresh ad for its unit.
                if (adView == null) {
                    adView = new AdView(mActivity);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (adPosition == 0) {
                        layoutParams.gravity = Gravity.TOP | Gravity.START;
                    } else if (adPosition == 1) {
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                    } else if (adPosition == 2) {
                        layoutParams.gravity = Gravity.TOP | Gravity.END;
                    } else if (adPosition == 3) {
                        layoutParams.gravity = Gravity.CENTER;

                    } else if (adPosition == 4) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
                    } else if (adPosition == 5) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    } else if (adPosition == 6) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                    }
                    // addContentView lays the banner over the Activity's existing content, using
                    // the gravity chosen above.
                    mActivity.addContentView(adView, layoutParams);
                    adView.setAdSize(AdSize.BANNER);
                    // The unit at bannerIndex is read only here, at creation. Later changes to the
                    // index do not change the unit the existing view loads.
                    adView.setAdUnitId(bannerAdUnits.get(bannerIndex));
                }
                // The unit ID is captured once so that every listener below can tag its events
                // with it.
                final String adUnitId = adView.getAdUnitId();
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // Advances and wraps the index: with 3 units it runs 0, 1, 2 and then back to 0.
                bannerIndex++;
                if (bannerIndex == bannerAdUnits.size()) {
                    bannerIndex = 0;
                }
                // Both listeners are set again on every call. Each setter replaces the previous
                // listener, so repeated calls do not stack listeners.
                adView.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        Bundle params = new Bundle();
                        // getValueMicros is in millionths of the currency unit, so 25,000 micros
                        // is reported as 0.025. The currency field is the literal "USD", not
                        // adValue's currency code.
                        params.putDouble("value", adValue.getValueMicros() / 1000000d);
                        params.putString("currency", "USD");
                        params.putInt("precisionType", adValue.getPrecisionType());
                        params.putString("adNetwork", adView.getResponseInfo().getMediationAdapterClassName());
                        StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", params);
                        AppsFlyerAdRevenue.adMobWrapper().recordImpression(adView, adValue);
                        JSONObject jsonObject = new JSONObject();
                        // adtype tags the format in the API report: 0 for banner, 1 for
                        // interstitial, 2 for rewarded and 4 for rewarded interstitial, as set in
                        // the four paid listeners.
                        jsonObject.put("adtype", 0);
                        jsonObject.put("revenue", adValue.getValueMicros() / 1000000d);
                        ApiManager.dataReport("adshow", adUnitId, "广告展现", jsonObject);
                    }
                });
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Unity, statistics and the optional Java listener each receive the load,
                        // failure and click events. onAdOpened and onAdClosed are left empty.
                        sendMsg("onBannerLoaded", "");
                        StatisticsManager.customEvent("onBannerLoaded", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mBannerAdListener != null) {
                            mBannerAdListener.onBannerLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        sendMsg("onBannerFailed", adError.toString());
                        StatisticsManager.customEvent("onBannerFailed", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mBannerAdListener != null) {
                            mBannerAdListener.onBannerFailed(adError.toString());
                        }
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                        sendMsg("onBannerClicked", "");
                        StatisticsManager.customEvent("onBannerClicked", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mBannerAdListener != null) {
                            mBannerAdListener.onBannerClicked();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            }
        });

    }

    /**
     * Every Unity callback in the class goes through this method. It posts to the main thread and
     * delivers the method name and string argument to the Unity object "PottingMobile".
     */
    private void sendMsg(String method, String parameter) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                UnityPlayerBridge.sendMsg("PottingMobile", method, parameter);
            }
        });
    }

    /**
     * Converts the screen width to density-independent pixels and asks for an anchored adaptive
     * banner of that width. For example, 1080 px at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        // 设置banner的横幅
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, adWidth);
    }

    /**
     * Only sets the view to GONE, leaving it attached. A later loadAndShowBannerAd makes it
     * visible again and loads a new ad.
     */
    public void hideBannerAd() {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });

    }

    public void setBannerAdListener(BannerAdListener bannerAdListener) {
        this.mBannerAdListener = bannerAdListener;
    }

    /**
     * Requests one interstitial from the current unit in the rotation. A successful result
     * overwrites mInterstitialAd, so only the latest loaded ad is kept.
     */
    public void loadInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // interstitialIndex is always below the list size here because it wraps after
                    // each request, but the list itself must not have shrunk since the last call.
                    String adUnit = interstitialAdUnits.get(interstitialIndex);//获取广告ID
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(mActivity, adUnit,
                            adRequest, new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    mInterstitialAd = interstitialAd;
                                    Log.d(TAG, "onAdLoaded");
                                    sendMsg("onInterstitialLoaded", "");
                                    StatisticsManager.customEvent("onInterstitialLoaded", "{\"adUnitId\":\"" + adUnit + "\"}");
                                    if (mInterstitialAdListener != null) {
                                        mInterstitialAdListener.onInterstitialLoaded();
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    Log.i(TAG, loadAdError.getMessage());
                                    mInterstitialAd = null;
                                    sendMsg("onInterstitialFailed", loadAdError.toString());
                                    StatisticsManager.customEvent("onInterstitialFailed", "{\"adUnitId\":\"" + adUnit + "\"}");
                                    if (mInterstitialAdListener != null) {
                                        mInterstitialAdListener.onInterstitialFailed(loadAdError.toString());
                                    }
                                }
                            });
                    // The index advances as soon as the request is issued, before it completes, so
                    // two quick calls request two consecutive units.
                    interstitialIndex++;

                    if (interstitialIndex == interstitialAdUnits.size()) {
                        interstitialIndex = 0;
                    }

                } catch (Exception e) {
                    // If building or issuing the request throws, Unity still receives
                    // onInterstitialFailed with the exception message. The statistics event names
                    // the unit at the already-advanced index.
                    e.printStackTrace();
                    sendMsg("onInterstitialFailed", e.getMessage());
                    StatisticsManager.customEvent("onInterstitialFailed", "{\"adUnitId\":\"" + interstitialAdUnits.get(interstitialIndex) + "\"}");
                }
            }
        });
    }


    public void showInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_interstitial));
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // When nothing is loaded, a load is started instead of showing anything. The
                // caller has to call again after onInterstitialLoaded arrives.
                if (mInterstitialAd != null) {
                    // A local copy is captured because mInterstitialAd is set to null right after
                    // show, while the callbacks still need this ad's unit ID and response info.
                    final InterstitialAd interstitialAd = mInterstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Log.d("TAG", "The ad was dismissed.");
                            sendMsg("onInterstitialDismissed", "");
                            StatisticsManager.customEvent("onInterstitialDismissed", "{\"adUnitId\":\"" + interstitialAd.getAdUnitId() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialDismissed();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            Log.d("TAG", "The ad failed to show.");
                            // A failed show is recorded only in statistics. Unity and the Java
                            // listener receive no event for it.
                            StatisticsManager.customEvent("onInterstitialFailedToShow", "{\"adUnitId\":\"" + interstitialAd.getAdUnitId() + "\"}");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("TAG", "The ad was shown.");
                            sendMsg("onInterstitialShown", "");
                            StatisticsManager.customEvent("onInterstitialShown", "{\"adUnitId\":\"" + interstitialAd.getAdUnitId() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialShown();
                            }
                            // 载入下一个页面的插屏广告
                            loadInterstitialAd();
                        }
                    });
                    mInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            Bundle params = new Bundle();
                            params.putDouble("value", adValue.getValueMicros() / 1000000d);
                            params.putString("currency", "USD");
                            params.putInt("precisionType", adValue.getPrecisionType());
                            params.putString("adNetwork", interstitialAd.getResponseInfo().getMediationAdapterClassName());
                            StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", params);

                            AppsFlyerAdRevenue.adMobWrapper().recordImpression(interstitialAd, adValue);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("adtype", 1);
                            jsonObject.put("revenue", adValue.getValueMicros() / 1000000d);
                            ApiManager.dataReport("adshow", interstitialAd.getAdUnitId(), "广告展现", jsonObject);
                        }
                    });
                    // show is called before the field is cleared. A replacement ad comes from the
                    // loadInterstitialAd call made once the ad has appeared.
                    mInterstitialAd.show(mActivity);
                    mInterstitialAd = null;
                } else {
                    Log.d("SolneVikAdManager", "The interstitial wasn't loaded yet.");
                    loadInterstitialAd();
                }

            }
        });
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.mInterstitialAdListener = interstitialAdListener;
    }

    /**
     * Passes the same checks as the per-unit overload, then delegates to autoLoadRewardedVideoAd,
     * which loads each configured unit that has no cached ad.
     */
    public void loadRewardedVideoAd() {

        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }

        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        SolneVikAdManager.getInstance().autoLoadRewardedVideoAd();
    }


    /**
     * Loads only the given unit, and only when nothing is cached for it. The id is not checked
     * against rewardedVideoAdUnits, but that list must still be non-empty.
     */
    public void loadRewardedVideoAd(String id) {

        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }

        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }

        // The field can be null only if something assigns null to it, since it is initialized with
        // an empty map and replaced with a new one on init.
        if (rewardedAdHashMap == null) return;
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (rewardedAdHashMap.get(id) == null) {
                    createAndLoadRewardedAd(id);
                }

            }
        });
    }

    /**
     * Returns true when at least one configured unit has a cached ad. At most once per second it
     * also sends Unity a JSON object mapping each configured unit to its readiness, for example
     * {"unitA":true,"unitB":false}.
     */
    public boolean hasRewardedVideo() {


        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            return false;
        }


        // An empty map means no load for any unit has completed or failed since init, so false is
        // returned and no readiness message is sent.
        if (rewardedAdHashMap.isEmpty()) return false;

        org.json.JSONObject jsonObject = new org.json.JSONObject();

        for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
            if (rewardedAdHashMap.get(rewardedVideoAdUnits.get(i)) != null) {
                try {

                    jsonObject.put(rewardedVideoAdUnits.get(i), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    jsonObject.put(rewardedVideoAdUnits.get(i), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Throttle: the message is sent only when more than 1000 ms have passed since the last
        // one. Calls inside that window still compute and return the result.
        if (System.currentTimeMillis() - hasVideoLocalTime > 1000) {
            sendMsg("hasRewardedVideo", jsonObject.toString());
            hasVideoLocalTime = System.currentTimeMillis();
        }
        for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
            if (rewardedAdHashMap.get(rewardedVideoAdUnits.get(i)) != null) {
                return true;
            }
        }

        return false;
    }


    /**
     * Time of the last readiness message. It starts at class load, so a call within the first
     * second after that sends no message.
     */
    private static long hasVideoLocalTime = System.currentTimeMillis();

    /**
     * Checks a single unit. Any ID may be passed, and an ID that was never loaded returns false.
     */
    public boolean hasRewardedVideo(String adId) {

        if (rewardedAdHashMap == null) {
            return false;
        }
        if (rewardedAdHashMap.size() <= 0) {
            return false;
        }
        return rewardedAdHashMap.get(adId) != null;
    }

    /**
     * Same rule for the rewarded-interstitial cache: true only when a non-null ad is stored under
     * adId.
     */
    public boolean hasRewardedInterstitial(String adId) {

        if (rewardedInterstitialAdHashMap == null) {
            return false;
        }
        if (rewardedInterstitialAdHashMap.size() <= 0) {
            return false;
        }
        return rewardedInterstitialAdHashMap.get(adId) != null;
    }

    /**
     * Plays the first unit in list order that has a cached ad. If none is ready it returns
     * silently without starting a load, so callers need hasRewardedVideo or a preload beforehand.
     */
    public void showRewardedVideoAd() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("播放视频---------------");
                if (mActivity == null) {
                    LogUtils.e(TAG, "activity 不能为空");
                    return;
                }
                if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
                    LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
                    return;
                }

                if (rewardedAdHashMap == null || rewardedAdHashMap.size() <= 0) {
                    LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
                    return;
                }

                /**
                 * 检查广告是否已加载就绪,如果已经就绪,就直接播放
                 */
                for (String rewardedVideoAdUnit : rewardedVideoAdUnits) {
                    // The chosen unit goes through the per-unit method, which checks the cache
                    // again and posts once more to the main thread before showing.
                    if (hasRewardedVideo(rewardedVideoAdUnit)) {
                        showRewardedVideoAd(rewardedVideoAdUnit);
                        return;
                    }
                }

            }
        });
    }

    public void showRewardedVideoAd(String adUnitID) {
        LogUtils.d("播放视频---------------" + adUnitID);
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The cache is re-read inside the posted task, because an ad shown or failed in
                // the meantime will have cleared this unit's entry.
                if (rewardedAdHashMap.isEmpty()) return;
                RewardedAd rewardedAd = rewardedAdHashMap.get(adUnitID);
                if (rewardedAd == null) {
                    LogUtils.e("The rewarded ad wasn't ready yet.");
                    return;
                }
                // The reporting paid listener is set before show, so this impression's revenue
                // reaches statistics, AppsFlyer and ApiManager with adtype 2.
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        Bundle params = new Bundle();
                        params.putDouble("value", adValue.getValueMicros() / 1000000d);
                        params.putString("currency", "USD");
                        params.putInt("precisionType", adValue.getPrecisionType());
                        params.putString("adNetwork", rewardedAd.getResponseInfo().getMediationAdapterClassName());
                        StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", params);

                        AppsFlyerAdRevenue.adMobWrapper().recordImpression(rewardedAd, adValue);

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("adtype", 2);
                        jsonObject.put("revenue", adValue.getValueMicros() / 1000000d);
                        ApiManager.dataReport("adshow", adUnitID, "广告展现", jsonObject);
                    }
                });
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        sendMsg("onRewardedVideoStarted", adUnitID);
                        StatisticsManager.customEvent("onRewardedVideoStarted", "{\"adUnitId\":\"" + adUnitID + "\"}");

                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoStarted();
                        }
                        // The entry is cleared as soon as the ad appears, so the same ad cannot be
                        // shown twice. A replacement load for the same unit is scheduled 3000 ms
                        // later.
                        rewardedAdHashMap.put(adUnitID, null);

                        // Handler() with no argument uses the looper of the thread running this
                        // callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createAndLoadRewardedAd(adUnitID);
                            }
                        }, 3000);

                        AppsFlyerLib.getInstance().logEvent(mActivity, "af_ad_view", null);



                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A show failure reaches the Java listener as a load failure. The entry is
                        // cleared so the next preload pass reloads the unit; no immediate reload
                        // is scheduled here.
                        sendMsg("onRewardedVideoPlaybackError", adError.toString());
                        StatisticsManager.customEvent("onRewardedVideoPlaybackError", "{\"adUnitId\":\"" + adUnitID + "\"}");

                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoLoadFailure(adError.toString());
                        }
                        rewardedAdHashMap.put(adUnitID, null);

                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        LogUtils.d("onRewardedAdClosed");
                        // Ad was dismissed.
                        sendMsg("onRewardedVideoClosed", adUnitID);
                        // Closing sends only onRewardedVideoClosed. The completion event below
                        // comes from the reward callback, so closing without earning the reward
                        // sends no completion.
                        StatisticsManager.customEvent("onRewardedVideoClosed", "{\"adUnitId\":\"" + adUnitID + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoClosed();
                        }
                    }
                });
                // The reward callback is the only source of onRewardedVideoCompleted. Its
                // statistics event uses the key "sourceId" instead of "adUnitId".
                rewardedAd.show(mActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        sendMsg("onRewardedVideoCompleted", adUnitID);
                        LogUtils.d(adUnitID);

                        StatisticsManager.customEvent("onRewardedVideoCompleted", "{\"sourceId\":\"" + adUnitID + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoCompleted();
                        }

                        // The response info is null-checked here before being sent to AppsFlyer as
                        // a custom event.
                        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                        if (responseInfo != null) {
                            StatisticsManager.customEventAf("admobAddata", responseInfo.toString());
                        }

                    }
                });
            }
        });
    }

    public void setRewardedAdListener(RewardedAdListener rewardedAdListener) {
        this.mRewardedAdListener = rewardedAdListener;
    }

    public void setRewardedInterstitialAdListener(RewardedInterstitialAdListener mRewardedInterstitialAdListener) {
        this.mRewardedInterstitialAdListener = mRewardedInterstitialAdListener;
    }

    /**
     * Preloads each rewarded-interstitial unit that has no cached ad. Once more than
     * maxValidateTime has passed since localTime, it reloads every unit.
     */
    public void loadRewardedInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG, "未配置激励插屏广告");
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The same checks are repeated because the task runs later on the main thread.
                if (mActivity == null) {
                    LogUtils.e(TAG, "activity 不能为空");
                    return;
                }
                if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
                    LogUtils.e(TAG, "未配置激励插屏广告");
                    return;
                }
                LogUtils.d(TAG, "开始自动检查是否存在已经缓存好的激励插屏广告");
                // needReplace is computed once before the loop. For example, 25 minutes since the
                // last request exceeds 20 minutes, so every unit is reloaded even if cached.
                boolean needReplace = System.currentTimeMillis() - localTime > maxValidateTime;  //替换广告
                LogUtils.d(TAG, "开始自动缓存激励插屏广告");
                for (int i = 0; i < rewardedInterstitialAdUnits.size(); i++) {
                    final String adUnit = rewardedInterstitialAdUnits.get(i);//获取广告ID
                    RewardedInterstitialAd rewardedInterstitialAd = rewardedInterstitialAdHashMap.get(adUnit);
                    if (rewardedInterstitialAd == null || needReplace) {
                        // localTime is reset for each request issued. This restarts the 20-minute
                        // age that the rewarded preload also reads.
                        localTime = System.currentTimeMillis();
                        AdRequest adRequest = new AdRequest.Builder().build();
                        RewardedInterstitialAd.load(mActivity, adUnit, adRequest,
                                new RewardedInterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                                        // A successful load overwrites any older ad for the unit,
                                        // which is how a stale ad is replaced when needReplace is
                                        // set.
                                        rewardedInterstitialAdHashMap.put(adUnit, ad);
                                        Log.d(TAG, "onRewardedInterstitialAdLoaded");
                                        sendMsg("rewardedInterstitialDidLoadAd", adUnit);
                                        if (mRewardedInterstitialAdListener != null) {
                                            mRewardedInterstitialAdListener.onAdLoaded();
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        Log.e(TAG, "onRewardedInterstitialAdFailedToLoad");
                                        sendMsg("rewardedInterstitialDidFailToLoadWithMsg", loadAdError.getMessage());
                                        if (mRewardedInterstitialAdListener != null) {
                                            mRewardedInterstitialAdListener.onAdFailedToLoad(loadAdError);
                                        }

                                        // Storing null on failure makes the next pass retry this
                                        // unit.
                                        rewardedInterstitialAdHashMap.put(adUnit, null);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Shows the first unit in list order that has a cached ad. If none is ready it returns without
     * loading.
     */
    public void showRewardedInterstitialAd() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("播放激励插屏---------------");
                if (mActivity == null) {
                    LogUtils.e(TAG, "activity 不能为空");
                    return;
                }
                if (rewardedInterstitialAdUnits == null || rewardedInterstitialAdUnits.isEmpty()) {
                    LogUtils.e(TAG, "未配置激励插屏");
                    return;
                }
                // An empty map means no load has finished since startup, so there is nothing to
                // check.
                if (rewardedInterstitialAdHashMap == null || rewardedInterstitialAdHashMap.size() <= 0) {
                    LogUtils.e(TAG, "无缓存激励插屏");
                    return;
                }

                /**
                 * 检查广告是否已加载就绪,如果已经就绪,就直接播放
                 */
                for (String adUnit : rewardedInterstitialAdUnits) {
                    if (hasRewardedInterstitial(adUnit)) {
                        RewardedInterstitialAd rewardedInterstitialAd = rewardedInterstitialAdHashMap.get(adUnit);
                        if (rewardedInterstitialAd != null) {
                            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    sendMsg("rewardedInterstitialAdDidFailToPlayWithMsg", adError.getMessage());
                                    if (mRewardedInterstitialAdListener != null) {
                                        mRewardedInterstitialAdListener.onAdFailedToShowFullScreenContent(adError);
                                    }

                                    // A failed show clears the entry so the unit is loaded again
                                    // on the next preload pass.
                                    rewardedInterstitialAdHashMap.put(adUnit, null);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    sendMsg("rewardedInterstitialDidAppear", adUnit);
                                    if (mRewardedInterstitialAdListener != null) {
                                        mRewardedInterstitialAdListener.onAdShowedFullScreenContent();
                                    }
                                }


                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    sendMsg("rewardedInterstitialDidDisappear", adUnit);
                                    if (mRewardedInterstitialAdListener != null) {
                                        mRewardedInterstitialAdListener.onAdDismissedFullScreenContent();
                                    }
                                    // After dismissal the entry is cleared and a full preload pass
                                    // starts, which reloads this unit along with any other empty
                                    // ones.
                                    rewardedInterstitialAdHashMap.put(adUnit, null);
                                    loadRewardedInterstitialAd();
                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();
                                }
                            });
                            rewardedInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(@NonNull AdValue adValue) {
                                    Bundle params = new Bundle();
                                    params.putDouble("value", adValue.getValueMicros() / 1000000d);
                                    params.putString("currency", "USD");
                                    params.putInt("precisionType", adValue.getPrecisionType());
                                    params.putString("adNetwork", rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName());
                                    StatisticsManager.fireBaseCustomEvent("Ad_Impression_Revenue", params);


                                    // Besides the shared revenue reporting, this format also logs
                                    // a dedicated AppsFlyer revenue event through ApiManager's
                                    // context.
                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put("af_currency", "USD");
                                    eventValue.put("af_revenue", adValue.getValueMicros() / 1000000d);
                                    AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "solnevik_adshow_pagevideo", eventValue);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("adtype", 4);
                                    jsonObject.put("revenue", adValue.getValueMicros() / 1000000d);
                                    ApiManager.dataReport("adshow", rewardedInterstitialAd.getAdUnitId(), "广告展现", jsonObject);
                                }
                            });
                            rewardedInterstitialAd.show(mActivity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    sendMsg("rewardedInterstitialAdShouldReward", adUnit);
                                    if (mRewardedInterstitialAdListener != null) {
                                        mRewardedInterstitialAdListener.onUserEarnedReward(rewardItem);
                                    }
                                }
                            });

                        }
                        // break stops after the first ready unit, so each call shows at most one
                        // ad.
                        break;

                    }
                }


            }

        });
    }

    /**
     * Starts a repeating preload loop on the calling thread's looper, so it must be called from a
     * thread that has one, such as the main thread. The first pass runs at once, then the loop
     * reposts itself every repeatTime ms.
     */
    public void autoLoad() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        // Each call creates a new handler and runnable. A loop started by an earlier call keeps
        // its pending post, so two calls mean two loops.
        mHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each format is preloaded only when its list is configured. Missing lists are
                // logged, and the loop continues either way.
                if (rewardedVideoAdUnits != null && !rewardedVideoAdUnits.isEmpty()) {
                    autoLoadRewardedVideoAd();
                } else {
                    LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
                }
                if (rewardedInterstitialAdUnits != null && !rewardedInterstitialAdUnits.isEmpty()) {
                    loadRewardedInterstitialAd();
                }
                if (interstitialAdUnits != null && !interstitialAdUnits.isEmpty()) {
                    loadInterstitialAd();

                } else {
                    LogUtils.e(TAG, mActivity.getString(R.string.no_interstitial));
                }

                if (openIds == null || openIds.isEmpty()) {
                    LogUtils.e(TAG, "未配置open广告");
                } else {
                    fetchAd();
                }

                // 按预加载频率重复执行
                mHandler.postDelayed(runnable, repeatTime);
            }
        };
        mHandler.postDelayed(runnable, 0);
    }

    /**
     * Loads each rewarded unit that has no cached ad. Once maxValidateTime has passed since
     * localTime, it loads every unit.
     */
    private void autoLoadRewardedVideoAd() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    LogUtils.e(TAG, "activity 不能为空");
                    return;
                }
                if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
                    LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
                    return;
                }
                LogUtils.d(TAG, "开始自动检查是否存在已经缓存好的视频广告");
                // Computed once per pass. localTime is then reset for each unit requested, so the
                // next pass measures age from the latest request.
                boolean needReplace = System.currentTimeMillis() - localTime > maxValidateTime;  //替换广告
                LogUtils.d(TAG, "开始自动缓存视频广告");
                for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
                    final RewardedAd rewardedAd = rewardedAdHashMap.get(rewardedVideoAdUnits.get(i));
                    if (rewardedAd == null || needReplace) {
                        localTime = System.currentTimeMillis();
                        // Units already cached are skipped unless needReplace is set. Units whose
                        // last load failed hold null and are retried.
                        createAndLoadRewardedAd(rewardedVideoAdUnits.get(i));
                    }
                }
            }
        });
    }

    /**
     * Forwards a resume to IronSource and reports an "active" event to ApiManager. It does nothing
     * before initUnityAdSdk has stored an Activity.
     */
    public static void onMopubResume() {
        if (mActivity == null)
            return;
        IronSource.onResume(mActivity);
        ApiManager.dataReport("active", "", "active", new JSONObject());
    }

    /**
     * Forwards a pause to IronSource and reports an "inactive" event, with the same Activity
     * precondition as the resume hook.
     */
    public static void onMopubPause() {
        if (mActivity == null)
            return;
        IronSource.onPause(mActivity);
        ApiManager.dataReport("inactive", "", "inactive", new JSONObject());
    }


    /**
     * 日志开关
     *
     * @param debug
     */
    public static void setLogEnable(boolean debug) {
        // Turns LogUtils output on or off for the whole process.
        LogUtils.setLogEnable(debug);
    }


}
