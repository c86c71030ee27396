package com.solnevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solnevik.advert.SolneVikAdManager;
import com.solnevik.api.ApiManager;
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

        ApiManager.init(activity, GAME_ID, SECRET, false);
        ApiManager.userLogin("device-5f2a", 0, "Alice", "https://example.com/alice.png");
        await("UserLogin");
        ApiManager.userSync("{\"level\":3,\"gold\":120}", 2);
        await("UserSync");
        ApiManager.userUploadScore(1200, "stage 3", "weekly");
        await("UserUploadScore");
        ApiManager.userGetUserRank("weekly");
        await("UserGetUserRank");
        ApiManager.configSync("2.7.0", 0);
        await("ConfigSync");

        // Ads: a banner and a rewarded video shown to the end (ad loads answer on the main looper)
        SolneVikAdManager ads = SolneVikAdManager.getInstance();
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        ads.initUnityAdSdk(activity, "{\"bannerIds\":[\"ca-app-pub-1000000000000001/1000000001\"],"
                + "\"videoIds\":[\"ca-app-pub-1000000000000001/3000000001\"]}", "ca-app-pub-1000000000000001~1");
        idle.run();
        ads.loadAndShowBannerAd(5, 0);
        idle.run();
        await("onBannerLoaded");
        ads.loadRewardedVideoAd();
        idle.run();
        await("onRewardedVideoLoadSuccess");
        ads.showRewardedVideoAd();
        idle.run();
        await("onRewardedVideoClosed");
        server.stop();
    }

    /**
     * Prints the Unity messages that came in, until one for the given method has.
     */
    private void await(String method) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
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
