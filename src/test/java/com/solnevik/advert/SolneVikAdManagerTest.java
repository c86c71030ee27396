/*
 * Robolectric tests of SolneVikAdManager that take banner, interstitial, rewarded video, rewarded
 * interstitial and app open ads through loading, showing and closing, using the activity, server
 * and unity helper inherited from ServerTest. Before each test the manager's static singleton and
 * video timestamp are cleared by reflection, and each test then configures ad unit ids from a JSON
 * string. Main-looper work is flushed with idle() or idleFor before anything is checked. Results
 * are read from messages to Unity, the order of listener calls captured by recorder proxies, log
 * lines per tag, and data reports that reach the game server.
 */
package com.solnevik.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdView;
import com.solnevik.advert.callback.BannerAdListener;
import com.solnevik.advert.callback.InterstitialAdListener;
import com.solnevik.advert.callback.RewardedAdListener;
import com.solnevik.advert.callback.RewardedInterstitialAdListener;
import com.solnevik.api.ServerTest;
import com.solnevik.statistics.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SolneVikAdManagerTest extends ServerTest {
    private static final String B1 = "ca-app-pub-1000000000000001/1000000001", B2 = "ca-app-pub-1000000000000001/1000000002";
    private static final String I1 = "ca-app-pub-1000000000000001/2000000001", O1 = "ca-app-pub-1000000000000001/5000000001";
    private static final String V1 = "ca-app-pub-1000000000000001/3000000001", V2 = "ca-app-pub-1000000000000001/3000000002";
    private static final String R1 = "ca-app-pub-1000000000000001/4000000001";
    /**
     * ALL configures one unit of every kind except banner, so tests built on it have no banner id.
     */
    private static final String ALL = "{\"interstIds\":[\"" + I1 + "\"],\"videoIds\":[\"" + V1 + "\"],"
            + "\"rewardedInterstitiaIds\":[\"" + R1 + "\"],\"openIds\":[\"" + O1 + "\"]}";
    /**
     * Method names from every recorder proxy in call order; JUnit makes a new test object per
     * test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private SolneVikAdManager ads;

    @Before
    public void freshManager() throws Exception {
        // instance is set to null so getInstance builds a new manager, and hasVideoLocalTime to 0
        // so its value from an earlier test does not carry over.
        for (String name : new String[]{"instance", "hasVideoLocalTime"}) {
            Field field = SolneVikAdManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : 0L);
        }
        // Logging is on because many tests assert on log lines.
        SolneVikAdManager.setLogEnable(true);
        ads = SolneVikAdManager.getInstance();
    }

    private void init(String jsonAds) {
        ads.initUnityAdSdk(activity, jsonAds, "ca-app-pub-1000000000000001~1");
        // Lets the init work posted to the main looper finish before a test loads anything.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due now without moving the clock; tests that need delayed
        // tasks use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every log line captured for the tag during the whole test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** A listener that records the names of the calls it gets. */
    private <T> T recorder(Class<T> type) {
        // Every interface method call is recorded by name and answered with null, which suits
        // listeners whose methods return void.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            calls.add(method.getName());
            return null;
        }));
    }

    /** Waits for the game server to get a data report with the event key. */
    private JSONObject report(String key) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, because reports arrive
        // asynchronously; only the first event of each request is examined, matched on event_key
        // alone.
        for (int i = 0; i < 200; i++) {
            for (JSONObject request : server.received("/api/app/sourcedata/datareport")) {
                JSONObject event = request.getJSONArray("events").getJSONObject(0);
                if (event.getString("event_key").equals(key)) return event;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no data report " + key);
    }

    @Test
    public void bannerShowsAtItsPositionReportsItsOwnIdAndHides() throws Exception {
        init("{\"bannerIds\":[\"" + B1 + "\",\"" + B2 + "\"]}");
        ads.setBannerAdListener(recorder(BannerAdListener.class));
        // Position 5 should place the banner at the bottom centre of the content frame.
        ads.loadAndShowBannerAd(5, 0);
        idle();
        assertEquals("", unity("onBannerLoaded", 1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is taken as the last child added to the activity's content frame.
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        banner.performClick();
        idle();
        unity("onBannerClicked", 1);
        assertEquals(List.of("onBannerLoaded", "onBannerClicked"), calls);
        JSONObject shown = report("adshow");
        // Of the two configured units, the report and the Firebase log both name B1, so the first
        // id is the one loaded; banners report adtype 0.
        assertEquals(B1, shown.getString("event_value"));
        assertEquals(0, shown.getJSONObject("labels").getIntValue("adtype"));

        // Showing the same unit again loads it again, so the Firebase onBannerLoaded line for B1
        // appears twice; hiding keeps the view but sets it GONE.
        ads.loadAndShowBannerAd(5, 0);
        idle();
        assertEquals(2, count("FirebaseAnalytics", "onBannerLoaded Bundle[{adUnitId=" + B1));
        ads.hideBannerAd();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialShowsIsDismissedAndLoadsTheNext() throws Exception {
        init(ALL);
        ads.setInterstitialAdListener(recorder(InterstitialAdListener.class));
        ads.loadInterstitialAd();
        idle();
        ads.showInterstitialAd();
        idle();
        unity("onInterstitialShown", 1);
        unity("onInterstitialDismissed", 1);
        // Dismissal starts the next load, which gives a second onInterstitialLoaded; interstitials
        // report adtype 1.
        unity("onInterstitialLoaded", 2);
        assertEquals(List.of("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed", "onInterstitialLoaded"), calls);
        assertEquals(1, report("adshow").getJSONObject("labels").getIntValue("adtype"));
    }

    @Test
    public void interstitialDismissedAfterItsReloadFailedStillReportsTheDismissal() throws Exception {
        // The second id is malformed, so the load that follows showing the first ad fails with
        // Code 1.
        init("{\"interstIds\":[\"" + I1 + "\",\"bad\"]}");
        ads.loadInterstitialAd();
        idle();
        // The loaded ad object is kept before the show so that its own FullScreenContentCallback
        // can be fired again afterwards through the private fullScreenContentCallback field of its
        // superclass.
        Field field = SolneVikAdManager.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        Object shown = field.get(ads);
        ads.showInterstitialAd();
        idle();
        assertTrue(unity("onInterstitialFailed", 1).contains("\"Code\":1"));
        Field callback = shown.getClass().getSuperclass().getDeclaredField("fullScreenContentCallback");
        callback.setAccessible(true);
        ((com.google.android.gms.ads.FullScreenContentCallback) callback.get(shown)).onAdDismissedFullScreenContent();
        idle();
        // That late dismissal, arriving after the failed reload, still yields a second
        // onInterstitialDismissed message.
        unity("onInterstitialDismissed", 2);
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsClosesAndReloads() throws Exception {
        init("{\"videoIds\":[\"" + V1 + "\",\"" + V2 + "\"]}");
        ads.setRewardedAdListener(recorder(RewardedAdListener.class));
        ads.loadRewardedVideoAd();
        idle();
        // Loading without an id loads both units, and V2 finishing second gives the second
        // load-success message.
        assertEquals(V2, unity("onRewardedVideoLoadSuccess", 2));
        assertTrue(ads.hasRewardedVideo());
        // hasRewardedVideo() also posts a per-unit readiness map to Unity, which this idle
        // delivers.
        idle();
        JSONObject has = JSON.parseObject(unity("hasRewardedVideo", 1));
        assertTrue(has.getBoolean(V1) && has.getBoolean(V2));

        // Without an id the first ready unit, V1, is shown; afterwards V1 is no longer ready, and
        // rewarded video reports adtype 2.
        ads.showRewardedVideoAd();
        idle();
        assertEquals(V1, unity("onRewardedVideoStarted", 1));
        assertEquals(V1, unity("onRewardedVideoCompleted", 1));
        assertEquals(V1, unity("onRewardedVideoClosed", 1));
        assertFalse(ads.hasRewardedVideo(V1));
        assertEquals(2, report("adshow").getJSONObject("labels").getIntValue("adtype"));

        // Showing V2 and loading V1 in one looper pass: V2 closes and V1 loads, and V2 is ready
        // again within 3 more seconds of clock, so its reload after closing is delayed.
        ads.showRewardedVideoAd(V2);
        ads.loadRewardedVideoAd(V1);
        idle();
        assertEquals(V2, unity("onRewardedVideoClosed", 2));
        assertEquals(V1, unity("onRewardedVideoLoadSuccess", 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ads.hasRewardedVideo(V2));
        // Only the first five calls are fixed; later listener calls from the reloads are not
        // checked.
        assertEquals(List.of("onRewardedVideoLoadSuccess", "onRewardedVideoLoadSuccess", "onRewardedVideoStarted",
                "onRewardedVideoCompleted", "onRewardedVideoClosed"), calls.subList(0, 5));
    }

    @Test
    public void rewardedVideoOfALaterUnitAloneCountsAsReady() throws Exception {
        init("{\"videoIds\":[\"" + V1 + "\",\"" + V2 + "\"]}");
        // Only the second unit is loaded, yet hasRewardedVideo() with no id is true, so any ready
        // unit counts.
        ads.loadRewardedVideoAd(V2);
        idle();
        assertTrue(ads.hasRewardedVideo());
        idle();
        assertTrue(JSON.parseObject(unity("hasRewardedVideo", 1)).getBoolean(V2));
    }

    @Test
    public void rewardedInterstitialLoadsShowsRewardsAndReloads() throws Exception {
        init(ALL);
        ads.setRewardedInterstitialAdListener(recorder(RewardedInterstitialAdListener.class));
        ads.loadRewardedInterstitialAd();
        idle();
        // Unity messages use rewardedInterstitial names while the listener receives onAd names; a
        // reload follows dismissal, and adtype is 4.
        assertEquals(R1, unity("rewardedInterstitialDidLoadAd", 1));
        assertTrue(ads.hasRewardedInterstitial(R1));
        ads.showRewardedInterstitialAd();
        idle();
        assertEquals(R1, unity("rewardedInterstitialDidAppear", 1));
        assertEquals(R1, unity("rewardedInterstitialAdShouldReward", 1));
        assertEquals(R1, unity("rewardedInterstitialDidDisappear", 1));
        assertEquals(R1, unity("rewardedInterstitialDidLoadAd", 2));
        assertEquals(List.of("onAdLoaded", "onAdShowedFullScreenContent", "onUserEarnedReward",
                "onAdDismissedFullScreenContent", "onAdLoaded"), calls);
        assertEquals(4, report("adshow").getJSONObject("labels").getIntValue("adtype"));
    }

    @Test
    public void appOpenAdShowsOnceOverTheActivityInFrontAndLoadsTheNext() {
        init(ALL);
        ads.fetchAd();
        idle();
        // The second call comes while the first ad counts as showing and is refused, so the ad is
        // shown once; its dismissal brings a second load of O1.
        ads.showAdIfAvailable();
        ads.showAdIfAvailable();
        idle();
        assertEquals(1, count("AppOpenManager", "onAppOpenAdShowed " + O1));
        assertTrue(logged("AppOpenManager", "no app open ad to show (showing: true)"));
        assertEquals(1, count("AppOpenManager", "onAppOpenAdDismissed"));
        assertEquals(2, count("AppOpenManager", "onAppOpenAdLoaded " + O1));
    }

    @Test
    public void autoLoadPreloadsEveryKindAndRepeats() throws Exception {
        init(ALL);
        // With a repeat time of 5, moving the clock on 5 seconds brings a second interstitial
        // load; in the first pass every kind loads once.
        SolneVikAdManager.setRepeatTime(5);
        ads.autoLoad();
        idle();
        assertEquals(V1, unity("onRewardedVideoLoadSuccess", 1));
        assertEquals(R1, unity("rewardedInterstitialDidLoadAd", 1));
        unity("onInterstitialLoaded", 1);
        assertTrue(logged("AppOpenManager", "onAppOpenAdLoaded " + O1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        unity("onInterstitialLoaded", 2);
    }

    @Test
    public void adIdFromTheIdServiceReachesUnity() throws Exception {
        // The binder acts as the advertising-id service and answers any transaction with no
        // exception and the id string, which must reach Unity unchanged through onGetADID.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                return true;
            }
        };
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        PackageInfo gms = new PackageInfo(); // installed after its service, for ApiManager.init's own look-up
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        ads.getADID(activity);
        // The id arrives asynchronously, so the loop alternates idling the looper with 20 ms
        // sleeps, up to 200 rounds.
        for (int i = 0; i < 200 && !logged("Unity", "onGetADID"); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", unity("onGetADID", 1));
    }

    @Test
    public void resumeAndPauseAreReported() throws Exception {
        init(ALL);
        // Resume and pause each send a data report, with the event keys active and inactive.
        SolneVikAdManager.onMopubResume();
        SolneVikAdManager.onMopubPause();
        report("active");
        report("inactive");
    }

    @Test
    public void idsOfTheWrongFormFailTheirLoadsAndReachUnity() throws Exception {
        // Every kind gets the malformed id bad: three kinds report Code 1 to Unity, the rewarded
        // interstitial passes on the SDK's message, and the app open failure is only logged.
        init("{\"bannerIds\":[\"bad\"],\"interstIds\":[\"bad\"],\"videoIds\":[\"bad\"],\"rewardedInterstitiaIds\":[\"bad\"],\"openIds\":[\"bad\"]}");
        ads.loadAndShowBannerAd(0, 0);
        ads.loadInterstitialAd();
        ads.loadRewardedVideoAd();
        ads.loadRewardedInterstitialAd();
        ads.fetchAd();
        idle();
        for (String method : List.of("onBannerFailed", "onInterstitialFailed", "onRewardedVideoLoadFailure")) {
            assertTrue(unity(method, 1).contains("\"Code\":1"));
        }
        assertEquals("Invalid ad unit id: bad", unity("rewardedInterstitialDidFailToLoadWithMsg", 1));
        assertFalse(ads.hasRewardedVideo());
        assertTrue(logged("AppOpenManager", "onAppOpenAdFailedToLoad"));
    }

    @Test
    public void malformedJsonSetsNoIdsAndEveryCallOnlyLogs() {
        // The JSON is cut short, so parsing fails and is logged, and no ids are set; every later
        // call only logs, the rewarded video message twice (load and show), and nothing reaches
        // Unity.
        init("{\"bannerIds\":");
        assertTrue(logged("SolneVikAdManager", "广告ID的json字符串错误"));
        ads.loadAndShowBannerAd(0, 0);
        ads.loadInterstitialAd();
        ads.showInterstitialAd();
        ads.loadRewardedVideoAd();
        ads.showRewardedVideoAd();
        ads.loadRewardedInterstitialAd();
        ads.fetchAd();
        ads.showAdIfAvailable();
        idle();
        assertTrue(logged("SolneVikAdManager", "banner Id不能为空"));
        assertTrue(logged("SolneVikAdManager", activity.getString(R.string.no_interstitial)));
        assertEquals(2, count("SolneVikAdManager", activity.getString(R.string.no_rewarded_video)));
        assertTrue(logged("SolneVikAdManager", "未配置激励插屏广告"));
        assertTrue(logged("SolneVik", "openIds isEmpty"));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void showBeforeLoadShowsNothingAndTheInterstitialLoads() throws Exception {
        init(ALL);
        // With nothing loaded, only the interstitial show starts a load, which produces the one
        // Unity message; the other three shows just log.
        ads.showInterstitialAd();
        ads.showRewardedVideoAd();
        ads.showRewardedInterstitialAd();
        ads.showAdIfAvailable();
        idle();
        assertEquals("", unity("onInterstitialLoaded", 1));
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertTrue(logged("SolneVikAdManager", activity.getString(R.string.no_rewarded_video)));
        assertTrue(logged("SolneVikAdManager", "无缓存激励插屏"));
        assertTrue(logged("AppOpenManager", "no app open ad to show (showing: false)"));
    }
}
