package com.solnevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.api.ApiManager;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.google.GoogleGameManager;
import com.solnevik.googlepay.PayUtil;
import com.solnevik.login.LoginActivity;
import com.solnevik.login.LoginUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import gameserver.GameServer;

/**
 * Does Unity's part: starts the game-server stand-in, points the SDK at it, creates an Activity,
 * calls the SDK as a game would and prints each message the SDK sends to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String GAME_ID = "1001";
    private static final String SECRET = "s3cr3tKeyForGame1001";
    private int printed;

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(GAME_ID, SECRET);
        System.setProperty("solnevik.api.root", server.start());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's own Play Games id, as its manifest gives it
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.gms.games.APP_ID", "734591823301");

        // The SDK's entry, as Unity starts it
        SolneVikSdk.setDebug(true);
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        await("ConfigSync");
        System.out.println("SignCheckUtil: this build's certificate is not the game's, activity finishing: " + activity.isFinishing());
        SolneVikSdk.initUnityAdSdk(activity, "{\"bannerIds\":[\"ca-app-pub-1000000000000001/1000000001\"],"
                        + "\"videoIds\":[\"ca-app-pub-1000000000000001/3000000001\"]}",
                "fb-app-1001", "af-dev-key", "umeng-key", "googleplay", "billing-public-key", "");
        await("loginGame");
        SolneVikSdk.feedback("The shop does not open", "alice@example.com", "device log");
        await("feedBackSubmitComplected");

        // Server API (api.ApiManager)
        ApiManager.userLogin("device-5f2a", 0, "Alice", "https://example.com/alice.png");
        await("UserLogin");
        ApiManager.userSync("{\"level\":3,\"gold\":120}", 2);
        await("UserSync");
        ApiManager.userUploadScore(1200, "stage 3", "weekly");
        await("UserUploadScore");
        ApiManager.userGetUserRank("weekly");
        await("UserGetUserRank");
        ApiManager.userHeartbeat();
        await("UserHeartbeat");
        ApiManager.redeemConsume("WELCOME100", "googleplay");
        await("RedeemConsume");
        ApiManager.getActivitiesWithChannel("googleplay", "en");
        await("GetActivitiesWithChannel");

        // Billing (googlepay.PayUtil): product details, then a purchase the user does not pay
        PayUtil payUtil = new PayUtil();
        payUtil.querySkuDetail(activity, "[\"gems_100\",\"vip_monthly\"]");
        await("SkuDetail");
        payUtil.InternalPay(activity, "gems_100", PayUtil.INAPP, "spring-sale");
        await("internalPayResult");

        // Ads: a banner and a rewarded video shown to the end
        SolneVikAdManager ads = SolneVikAdManager.getInstance();
        ads.loadAndShowBannerAd(5, 0);
        await("onBannerLoaded");
        ads.loadRewardedVideoAd();
        await("onRewardedVideoLoadSuccess");
        ads.showRewardedVideoAd();
        await("onRewardedVideoClosed");

        // Login: a Facebook login and a Google login (with an ID token), the user picking an
        // account on each sign-in screen
        LoginActivity.jump(activity, 0);
        signIn(activity, new Intent().putExtra("id", "10234").putExtra("name", "Alice")
                .putExtra("email", "alice@example.com").putExtra("picture", "https://example.com/alice.png"));
        await("loginUseFacebookDidComplete");
        LoginActivity.jumpGoogle(activity, "1001-game.apps.googleusercontent.com");
        signIn(activity, new Intent().putExtra("id", "118020").putExtra("displayName", "Alice")
                .putExtra("email", "alice@example.com").putExtra("photoUrl", "https://example.com/alice.png"));
        await("loginUseGoogleDidComplete");

        // Play Games (google.GoogleGameManager): loginGame, a cloud save and its load, then the
        // Google sign-out
        GoogleGameManager games = GoogleGameManager.getInstance();
        games.loginGame(activity);
        await("loginGame");
        games.saveGame(activity, "slot-1", "{\"level\":3,\"gold\":120}");
        await("saveGame");
        games.loadGame(activity, "slot-1");
        await("loadGame");
        LoginUtils.loginOutToGoogle(activity);
        await("signOut");
        server.stop();
    }

    /**
     * Android opens the LoginActivity the game asked for; the user ends its sign-in screen with the account.
     */
    private static void signIn(Activity game, Intent account) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, account);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is posted to the main thread and prints the Unity messages that came in, until
     * one for the given method has.
     */
    private void await(String method) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            var logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            boolean done = false;
            for (; printed < logs.size(); printed++) {
                String msg = logs.get(printed).msg;
                System.out.println("Unity <- " + msg);
                done |= msg.contains("." + method + ": ");
            }
            if (done) return;
            Thread.sleep(50);
        }
        throw new IllegalStateException("no " + method + " message");
    }
}
