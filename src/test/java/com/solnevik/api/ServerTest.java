/*
 * Shared base for the SDK tests. The server's root goes into the solnevik.api.root property before
 * ApiManager.init runs, and tests that change the property call init again. @After stops the
 * server and clears the property so no test sees another's root. Outcome turns the asynchronous
 * NetCallBack into a blocking "ok"/"failed" string, login() drives a user login through it, and
 * unity() finds messages sent to Unity in Robolectric's log.
 */
package com.solnevik.api;

import android.app.Activity;

import com.solnevik.callbcak.NetCallBack;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

/**
 * Starts the game-server stand-in, points the SDK at it and sets up ApiManager with an Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final String GAME_ID = "1001";
    protected static final String SECRET = "s3pw9dSoxEoaNvpz2736";
    protected GameServer server;
    protected String root;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(GAME_ID, SECRET);
        root = server.start();
        System.setProperty("solnevik.api.root", root);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiManager.init(activity, GAME_ID, SECRET, false);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("solnevik.api.root");
    }

    /**
     * A NetCallBack whose outcome reads "ok <body>" or "failed <message>".
     */
    protected static class Outcome implements NetCallBack {
        /**
         * Whichever callback comes first completes the future; CompletableFuture ignores later
         * complete calls, so only the first outcome counts.
         */
        private final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void success(String body) {
            result.complete("ok " + body);
        }

        @Override
        public void failed(String errorStr) {
            result.complete("failed " + errorStr);
        }

        public String get() throws Exception {
            // Blocks for at most 20 seconds and throws TimeoutException if neither callback has
            // arrived.
            return result.get(20, TimeUnit.SECONDS);
        }
    }

    protected String login(String markid) throws Exception {
        Outcome outcome = new Outcome();
        // The mark doubles as the device mark and, prefixed with "Player ", as the display name;
        // the call blocks until the login answers.
        ApiManager.userLogin(markid, 0, "Player " + markid, "", outcome);
        return outcome.get();
    }

    /**
     * Waits for the n-th (from 1) message sent to Unity for a method and returns its text.
     */
    protected static String unity(String method, int n) throws InterruptedException {
        // Polls up to 400 times, 50 ms apart (about 20 s), and recounts matches from the start of
        // the log on each pass, so n counts every message for that method in the log.
        for (int i = 0; i < 400; i++) {
            int seen = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                int at = item.msg.indexOf("." + method + ": ");
                // The marker is "." + method + ": ", so the text after it starts at at + length +
                // 3; for "X.UserLogin: {..}", at is 1, the length is 9 and the result starts at 13
                // with "{..}".
                if (at >= 0 && ++seen == n) return item.msg.substring(at + method.length() + 3);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Unity message " + method);
    }
}
