/*
 * Tests SolneVikSdk's entry points on top of ServerTest's server and Activity. These cover config
 * sync and the signature check in initApi, ad and analytics setup in initUnityAdSdk and
 * initAndroidSdk, and Google Games auto sign-in. They also cover feedback and the web pages the
 * SDK opens. Each test first clears SolneVikSdk's static game id and secret and signs out of
 * Google, so no state from an earlier test leaks in. Results are read from Robolectric's log tags,
 * from Unity messages via unity(), and from requests the server received. The tests also check
 * activities started from the test Activity; work posted to the main looper only runs when idle()
 * drains it.
 */
package com.solnevik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.code.youloft.Constants;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.gson.Gson;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.api.ApiManager;
import com.solnevik.api.ServerTest;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

public class SolneVikSdkTest extends ServerTest {
    /**
     * One ad config with a single video id, used both as the raw string and, parsed by Gson, as a
     * FireBaseConfigAdsBean.
     */
    private static final String ADS = "{\"videoIds\":[\"ca-app-pub-1000000000000001/3000000001\"]}";

    @Before
    public void freshSdk() throws Exception {
        // Both static fields are reset by reflection, because they would otherwise keep the values
        // set by an earlier test in the same JVM.
        for (String name : new String[]{"mGameId", "mGameSecret"}) {
            Field field = SolneVikSdk.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // idle() runs whatever the sign-out posted to the main looper; debug is then switched on
        // so LogUtils output can be checked.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        idle();
        SolneVikSdk.setDebug(true);
    }

    private static void idle() {
        // Robolectric's main looper runs posted work only when told to; this runs every task that
        // is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Alternates draining the main looper with 25 ms sleeps, up to 400 times (about 10 s), and
     * fails the test if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent nextWebPage() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started activity and returns null when there is none or it is not
        // WebViewActivity, so callers can assert that nothing opened.
        return intent == null || !WebViewActivity.class.getName().equals(intent.getComponent().getClassName()) ? null : intent;
    }

    @Test
    public void setDebugSwitchesTheLog() {
        // Logged while debug is still on from freshSdk; after setDebug(false) the second line must
        // not reach the SolneVik tag.
        LogUtils.e("debug-on");
        SolneVikSdk.setDebug(false);
        LogUtils.e("debug-off");
        assertFalse(Constants.isDebug);
        assertTrue(logged("SolneVik", "debug-on"));
        assertFalse(logged("SolneVik", "debug-off"));
    }

    @Test
    public void initApiSyncsConfigAndTheSignatureCheckFinishesTheActivity() throws Exception {
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        // Waits for the config sync to reach Unity; the signature check then finishes the Activity
        // and logs under SignCheckUtil, and adrevenue holds the synced 0.8.
        unity("ConfigSync", 1);
        waitFor(() -> activity.isFinishing());
        assertEquals(0.8, Constants.adrevenue, 1e-9);
        assertTrue(logged("SignCheckUtil", "签名校验失败"));
    }

    @Test
    public void initUnityAdSdkInitialisesEveryPartButNoSignInWithThePlaceholderId() throws Exception {
        // A purchase stored through SPUtils under PurchaseObj before init is picked up and
        // validated, which is why the Validate message must contain its orderId.
        SPUtils.getInstance().put("PurchaseObj", "{\"purchaseBean\":{\"orderId\":\"GPA.9\",\"productId\":\"gems_100\","
                + "\"purchaseToken\":\"token-9\"},\"price\":990000,\"currency\":\"USD\",\"type\":0}");
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        SolneVikSdk.initUnityAdSdk(activity, ADS, "fb-1", "af-1", "umeng-1", "googleplay", "key", "pangle-1");
        idle();
        assertTrue(logged("Umeng", "init umeng-1 channel googleplay"));
        assertTrue(logged("MobileAds", "initialized"));
        // Advancing the main looper's clock by 5 seconds runs work that init posted with a delay,
        // before the Validate message is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(unity("Validate", 1).contains("GPA.9"));
        // The CheckParameter request is polled for; its fb_id is the third argument passed to
        // initUnityAdSdk.
        waitFor(() -> !server.received("/api/CheckParameter").isEmpty());
        assertEquals("fb-1", server.received("/api/CheckParameter").get(0).getString("fb_id"));
        // With the Games app id the manifest has by default, no Google sign-in is attempted, so no
        // loginGame message reaches Unity.
        assertFalse(logged("Unity", ".loginGame: "));
    }

    @Test
    public void emptyAdsAreSkippedAndTheBeanFormGivesTheSameInit() throws Exception {
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        // An empty ads string only logs under the SolneVik tag and skips ad setup; the bean
        // overload with the same ADS then initialises MobileAds.
        SolneVikSdk.initUnityAdSdk(activity, "", "fb-1", "af-1", "umeng-1", "googleplay", "key", "pangle-1");
        idle();
        assertTrue(logged("SolneVik", "没有配置广告id"));
        assertFalse(logged("MobileAds", "initialized"));

        SolneVikSdk.initAndroidSdk(activity, new Gson().fromJson(ADS, FireBaseConfigAdsBean.class), "fb-1", "af-1", "umeng-1", "googleplay", "pangle-1");
        idle();
        assertTrue(logged("MobileAds", "initialized"));
    }

    @Test
    public void autoSignInWithARealGamesId() throws Exception {
        // Puts a Games app id into the package's metadata so that initUnityAdSdk goes on to the
        // Google sign-in for this test.
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        app.metaData.putString("com.google.android.gms.games.APP_ID", "734591823301");
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        SolneVikSdk.initUnityAdSdk(activity, ADS, "fb-1", "af-1", "umeng-1", "googleplay", "key", "pangle-1");
        idle();
        // Nobody is signed in yet, so the first sign-in answer carries Code -1.
        assertTrue(unity("loginGame", 1).contains("\"Code\":-1"));

        // Records the account in this intent as signed in, so the second run answers Code 200 with
        // its id.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "118020").putExtra("displayName", "Alice"));
        SolneVikSdk.initUnityAdSdk(activity, ADS, "fb-1", "af-1", "umeng-1", "googleplay", "key", "pangle-1");
        idle();
        String login = unity("loginGame", 2);
        assertTrue(login, login.contains("\"Code\":200") && login.contains("118020"));

        SolneVikSdk.initUnityAdSdk(activity, ADS, "fb-1", "af-1", "umeng-1", "googleplay", "key", "pangle-1");
        // Posted behind the SDK's own queued work, so the sign-out runs in the middle of its login
        // sequence.
        new Handler(Looper.getMainLooper()).post(() -> GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut());
        idle(); // signed out after the sign-in check and before the player is fetched
        assertTrue(unity("loginGame", 3).contains("\"Code\":-1"));
    }

    @Test
    public void feedbackIsSubmitted() throws Exception {
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        // Unity is told when the server has handled the feedback; 200 in that message means it was
        // accepted.
        SolneVikSdk.feedback("crash on start", "a@example.com", "log.txt");
        assertTrue(unity("feedBackSubmitComplected", 1).contains("200"));
    }

    @Test
    public void webPagesOpenWithTheUrlFromTheInput() throws Exception {
        // The forum URL ends with the game id and the MD5 of the user id, not the raw id.
        SolneVikSdk.showbbs(activity, GAME_ID, "10001");
        Intent bbs = nextWebPage();
        assertTrue(bbs.getStringExtra("Url").endsWith("game_id=1001&userid=" + MD5Util.getMD5String("10001")));
        // Launching WebViewActivity from the same intent shows that the WebView, the first child
        // of the content view, loads exactly the Url extra.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, bbs).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(bbs.getStringExtra("Url"), shadowOf(webView).getLastLoadedUrl());

        SolneVikSdk.showbbsEmail(activity, GAME_ID, "a@example.com");
        assertTrue(nextWebPage().getStringExtra("Url").endsWith("&email=a@example.com"));

        // Before initApi neither page opens. After initApi with no user id the feedback page still
        // does not open, while the recommend page only needs the game id.
        SolneVikSdk.showGameRecommend(activity);
        SolneVikSdk.showFeedBackHtml(activity, "GPA.5");
        assertNull(nextWebPage());
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        ApiManager.mUserId = null;
        SolneVikSdk.showFeedBackHtml(activity, "GPA.5");
        assertNull(nextWebPage());
        SolneVikSdk.showGameRecommend(activity);
        assertTrue(nextWebPage().getStringExtra("Url").endsWith("?gameid=1001"));

        // A login sets mUserId, so the feedback page opens with it as clientuserid; the order id
        // also goes to the server inside AddExtraData's content JSON.
        login("alice");
        SolneVikSdk.showFeedBackHtml(activity, "GPA.5");
        assertTrue(nextWebPage().getStringExtra("Url").contains("clientuserid=" + ApiManager.mUserId));
        waitFor(() -> !server.received("/api/Feedback/AddExtraData").isEmpty());
        String content = server.received("/api/Feedback/AddExtraData").get(0).getString("content");
        assertEquals("GPA.5", JSON.parseObject(content).getString("orderid"));
    }

    @Test
    public void playServicesAreMissingHere() throws Exception {
        // play-services-basement caches the app's manifest values and package manager statically, and
        // AppsFlyer's threads of earlier tests may have filled those caches from a torn-down app
        Field read = Class.forName("com.google.android.gms.common.internal.zzah").getDeclaredField("zzb");
        read.setAccessible(true);
        read.set(null, false);
        Field wrappers = Class.forName("com.google.android.gms.common.wrappers.Wrappers").getDeclaredField("zza");
        wrappers.setAccessible(true);
        Field wrapper = wrappers.getType().getDeclaredField("zzb");
        wrapper.setAccessible(true);
        wrapper.set(wrappers.get(null), null);
        // Google Play services ask for the Play Store, which this device has not
        assertEquals(ConnectionResult.SERVICE_INVALID, ApiManager.isGooglePlayServicesAvailable());
    }
}
