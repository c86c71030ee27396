/*
 * Robolectric tests of ApiManager's server calls against the local server from ServerTest. Many
 * calls come in two forms. One takes an Outcome, whose text data() requires to start with "ok "
 * before it parses the JSON after it. The other has no Outcome, and its answer goes to Unity and
 * is read with the inherited unity helper. login switches the current user between calls,
 * PlayStore.boughtEarlier supplies purchase tokens the server accepts, and a saved "PurchaseObj"
 * record exercises the resend path through ApiManager.ReUpPurchaseData and StatisticsManager.
 */
package com.solnevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.PlayStore;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.core.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class ApiJobsTest extends ServerTest {

    /**
     * A text such as ok {"rank":1} passes and yields {"rank":1} once the three prefix characters
     * are dropped; any other text fails, with the text as the message.
     */
    private static JSONObject data(Outcome outcome) throws Exception {
        String text = outcome.get();
        assertTrue(text, text.startsWith("ok "));
        return JSON.parseObject(text.substring(3));
    }

    @Test
    public void heartbeatAndRankFollowTheScoresOfTwoUsers() throws Exception {
        // Alice uploads 300 and Bob 500 on the weekly board, so Bob ranks 1 and Alice 2 with her
        // score 300; Bob's upload is waited for before his rank is asked.
        login("alice");
        String alice = ApiManager.mUserId;
        ApiManager.userHeartbeat();
        assertTrue(unity("UserHeartbeat", 1).contains(alice));
        ApiManager.userUploadScore(300, "stage 2", "weekly");
        unity("UserUploadScore", 1);

        login("bob");
        Outcome upload = new Outcome();
        ApiManager.userUploadScore(500, "stage 4", "weekly", upload);
        upload.get();
        Outcome bobRank = new Outcome();
        ApiManager.userGetUserRank("weekly", bobRank);
        assertEquals(1, data(bobRank).getJSONObject("data").getIntValue("rank"));

        login("alice");
        ApiManager.userGetUserRank("weekly");
        JSONObject aliceRank = JSON.parseObject(unity("UserGetUserRank", 2)).getJSONObject("data");
        assertEquals(2, aliceRank.getIntValue("rank"));
        assertEquals(300, aliceRank.getIntValue("score"));
    }

    @Test
    public void feedbackIsCheckedThenKeptWithItsExtraData() throws Exception {
        // An empty contact is refused with a message to Unity, while a filled one is stored and
        // the server keeps the msg text.
        ApiManager.feedbackSubmit("crash on start", "", "doc");
        assertEquals("用户未填写信息", unity("feedbackSubmit", 1));
        ApiManager.feedbackSubmit("crash on start", "a@example.com", "log.txt");
        assertTrue(unity("feedBackSubmitComplected", 1).contains("200"));
        assertEquals("crash on start", server.received("/api/Feedback/Submit").get(0).getString("msg"));

        Outcome extra = new Outcome();
        ApiManager.feedbackAddExtraData("{\"orderid\": \"GPA.1\", \"level\": 3}", extra);
        data(extra);
        assertEquals("GPA.1", JSON.parseObject(server.received("/api/Feedback/AddExtraData").get(0).getString("content")).getString("orderid"));

        // With the game id cleared, submission is refused with the not-initialised message instead
        // of a request.
        ApiManager.mGameId = null;
        ApiManager.feedbackSubmit("crash on start", "a@example.com", "log.txt");
        assertEquals("未初始化API", unity("feedbackSubmit", 2));
    }

    @Test
    public void activitiesAndAnnouncementsFollowChannelAndLanguage() throws Exception {
        Outcome activities = new Outcome();
        ApiManager.getActivitiesWithChannel("googleplay", "zh", activities);
        assertEquals("双倍金币周末", data(activities).getJSONArray("data").getJSONObject(0).getString("title"));
        ApiManager.gameAnoncementsWithChannel("googleplay", "2.7.0", "en");
        JSONObject announcements = JSON.parseObject(unity("GameAnoncementsWithChannel", 1));
        assertEquals(1, announcements.getJSONArray("data").size());
        assertEquals("Server maintenance on Monday", announcements.getJSONArray("data").getJSONObject(0).getString("title"));
    }

    @Test
    public void redeemCodeWorksOnce() throws Exception {
        Outcome first = new Outcome();
        // A code is redeemable once: the second use, even through redeemUserConsume, gets 409; an
        // unknown code gets 404, which also reaches Unity although an Outcome was given.
        ApiManager.redeemConsume("WELCOME100", "googleplay", first);
        assertEquals("gold*100", data(first).getJSONObject("data").getString("reward"));
        Outcome again = new Outcome();
        ApiManager.redeemUserConsume("WELCOME100", "googleplay", "client-1", again);
        assertTrue(again.get().startsWith("failed") && again.get().contains("409"));
        ApiManager.redeemUserConsume("SPRING2026", "googleplay", "client-1");
        assertTrue(unity("RedeemUserConsume", 2).contains("gem*20"));
        Outcome unknown = new Outcome();
        ApiManager.dedeemConsume("NOSUCHCODE", unknown);
        assertTrue(unknown.get().startsWith("failed") && unknown.get().contains("404"));
        assertTrue(unity("DedeemConsume", 1).contains("404"));
    }

    @Test
    public void channelPayOrderNeedsALogin() throws Exception {
        Outcome noLogin = new Outcome();
        // Without a login, the Outcome form fails with a please-log-in text and the Unity form
        // sends LoginStatus 0; after login the order id contains the user id.
        ApiManager.channelPayOrder(3, "gem_pack", noLogin);
        assertEquals("failed 请先登录", noLogin.get());
        ApiManager.channelPayOrder(3, "gem_pack");
        assertEquals("0", unity("LoginStatus", 1));

        login("alice");
        Outcome order = new Outcome();
        ApiManager.channelPayOrder(3, "gem_pack", order);
        assertTrue(data(order).getJSONObject("data").getString("orderid").contains(ApiManager.mUserId));
        ApiManager.channelPayOrder(3, "coin_pack");
        assertTrue(unity("ChannelpayOrder", 1).contains("coin_pack"));
    }

    @Test
    public void appVersionOfAChannel() throws Exception {
        Outcome version = new Outcome();
        // A known channel returns its version; an unknown channel's 404 arrives as the second
        // ChannelpayGetAppVersion message, since the Outcome call also reaches Unity.
        ApiManager.channelPayGetAppVersion("googleplay", version);
        assertEquals("2.7.1", data(version).getJSONObject("data").getString("version"));
        ApiManager.channelPayGetAppVersion("nochannel");
        assertTrue(unity("ChannelpayGetAppVersion", 2).contains("404"));
    }

    @Test
    public void googleValidateAnswersOrderAndUploadState() throws Exception {
        // A token from an earlier purchase is valid (orderstate 1) and a made-up one is not (0); a
        // second validation of the same token reports uploadstate 1, which keeps StatisticsManager
        // from logging its revenue twice.
        ApiManager.googleValidate(PlayStore.boughtEarlier("gems_100").getPurchaseToken(), "GPA.1", "gems_100", "0.99", 1, null);
        assertEquals(1, JSON.parseObject(unity("GoogleValidate", 1)).getJSONObject("data").getIntValue("orderstate"));
        ApiManager.googleValidate("made-up-token", "GPA.FAKE-9", "gems_100", "0.99", 1, null);
        assertEquals(0, JSON.parseObject(unity("GoogleValidate", 2)).getJSONObject("data").getIntValue("orderstate"));

        String token = PlayStore.boughtEarlier("gems_100").getPurchaseToken();
        Outcome first = new Outcome();
        ApiManager.googleValidate(token, "GPA.2", "gems_100", 1, "act", first);
        assertEquals(1, data(first).getIntValue("orderstate"));
        assertEquals(0, data(first).getIntValue("uploadstate"));
        Outcome second = new Outcome();
        ApiManager.googleValidate(token, "GPA.2", "gems_100", 1, "act", second);
        assertEquals(1, data(second).getIntValue("uploadstate"));
    }

    /**
     * Writes a pending record under "PurchaseObj" the way
     * StatisticsManager.validateAndTrackInAppPurchase does: 990000 micros is 0.99 USD, and type 1
     * is the subscription code from skuType.
     */
    private static void savePurchase() {
        PurchaseBean bean = new PurchaseBean();
        bean.setOrderId("GPA.7");
        bean.setProductId("gems_100");
        bean.setPurchaseToken(PlayStore.boughtEarlier("gems_100").getPurchaseToken());
        PurchaseObj obj = new PurchaseObj();
        obj.setPurchaseBean(bean);
        obj.setPrice(990000);
        obj.setCurrency("USD");
        obj.setType(1);
        SPUtils.getInstance().put("PurchaseObj", JSON.toJSONString(obj));
    }

    @Test
    public void savedPurchaseIsResentAndCleared() throws Exception {
        savePurchase();
        ApiManager.ReUpPurchaseData();
        // The resend runs on a delay, so the clock is moved on 5 seconds; the Facebook purchase of
        // 0.99 USD then comes from buyProduct, and the record is left as an empty string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject validate = JSON.parseObject(unity("Validate", 1));
        assertEquals("GPA.7", validate.getString("orderId"));
        assertEquals(1, validate.getIntValue("orderstate"));
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("FacebookEvents").stream().noneMatch(l -> l.msg.startsWith("purchase ")); i++) Thread.sleep(50);
        assertTrue(ShadowLog.getLogsForTag("FacebookEvents").stream().anyMatch(l -> l.msg.startsWith("purchase 0.99 USD")));
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }

    @Test
    public void failedResendKeepsThePurchase() throws Exception {
        // The API root is pointed at a path the server does not serve and ApiManager is
        // re-initialised, so validation fails, the failure event is logged to Firebase and the
        // record is kept.
        System.setProperty("solnevik.api.root", root + "/nothing");
        ApiManager.init(activity, GAME_ID, SECRET, false);
        savePurchase();
        ApiManager.ReUpPurchaseData();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty(); i++) Thread.sleep(50);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("youloftpayuploadfail"));
        assertTrue(SPUtils.getInstance().getString("PurchaseObj").contains("GPA.7"));
    }

    @Test
    public void serverInfoParametersReportsAndGameInfo() throws Exception {
        Outcome info = new Outcome();
        ApiManager.Serverinfo(info);
        // Both forms send to Unity, so the call without an Outcome gives the second Serverinfo
        // message.
        assertEquals(GAME_ID, data(info).getJSONObject("data").getString("gameid"));
        ApiManager.Serverinfo();
        unity("Serverinfo", 2);

        // Uploading game info needs a login, so before it Unity gets LoginStatus 0.
        ApiManager.gameInfoUpload("{\"level\":\"12\"}");
        assertEquals("0", unity("LoginStatus", 1));
        login("alice");
        ApiManager.gameInfoUpload("{\"level\":\"12\",\"vip\":\"2\"}");
        JSONObject upload = JSON.parseObject(unity("GamekeyinfoUpload", 1)).getJSONObject("data");
        assertEquals("2", upload.getJSONObject("info").getString("vip"));

        ApiManager.CheckParameter("fb-1", "{}", "umeng-1", "pangle-1");
        ApiManager.dataReport("level_up", "12", "升级", "{\"from\":11}");
        // CheckParameter and dataReport return nothing, so the server is polled, up to 200 times
        // 50 ms, until each request shows up.
        for (int i = 0; i < 200 && server.received("/api/CheckParameter").isEmpty(); i++) Thread.sleep(50);
        assertEquals("fb-1", server.received("/api/CheckParameter").get(0).getString("fb_id"));
        for (int i = 0; i < 200 && server.received("/api/app/sourcedata/datareport").size() < 2; i++) Thread.sleep(50);
        assertTrue(server.received("/api/app/sourcedata/datareport").toString().contains("level_up"));
    }

    @Test
    public void syncStreamKeepsTheArchive() throws Exception {
        login("alice");
        // The archive version passed in comes back in the answer.
        ApiManager.userSyncStream("{\"gold\":3}", 4);
        assertTrue(unity("UserSyncStream", 1).contains("archiveVersion\":4"));
    }

    @Test
    public void callsBeforeInitThrow() {
        // With mGameId cleared, configSync throws a NullPointerException carrying the
        // empty-parameter message rather than calling the server.
        ApiManager.mGameId = null;
        try {
            ApiManager.configSync("2.7.0", 0);
            fail();
        } catch (NullPointerException e) {
            assertEquals("初始化参数有空", e.getMessage());
        }
    }
}
