/*
 * Drives ApiManager's requests against the test server from ServerTest. Each test calls a request,
 * then waits on an Outcome for its "ok" or "failed" text. It then checks the parsed body and,
 * through unity(), the matching message sent to Unity. The tests cover login identity, archive
 * version sync, config decoding, a wrong signing secret, an HTTP error and a success handler that
 * throws.
 */
package com.solnevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solnevik.callbcak.NetCallBack;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManagerTest extends ServerTest {

    @Test
    public void loginFindsTheSameUserAndReachesUnity() throws Exception {
        String first = login("device-1");
        // substring(3) drops Outcome's "ok " prefix, leaving the JSON body whose data.userid
        // identifies the user for this device mark.
        String userId = JSON.parseObject(first.substring(3)).getJSONObject("data").getString("userid");
        assertTrue(unity("UserLogin", 1).contains(userId));
        // The login also stores the id statically in ApiManager.mUserId, which the later
        // assertions compare against.
        assertEquals(userId, ApiManager.mUserId);

        // A second mark gets a different user, so mUserId changes; logging in again with the first
        // mark must give back the first userid.
        login("device-2");
        assertNotEquals(userId, ApiManager.mUserId);
        assertTrue(login("device-1").contains("\"userid\":\"" + userId + "\""));
    }

    @Test
    public void archiveSyncKeepsTheHigherVersionDecryptedWithTheToken() throws Exception {
        login("device-1");
        Outcome newer = new Outcome();
        // Version 5 is uploaded first. The later upload with the lower version 3 is answered with
        // the stored archive, so gold 9 at version 5 is kept.
        ApiManager.userSync("{\"gold\":9}", 5, newer);
        assertTrue(newer.get().startsWith("ok"));

        Outcome older = new Outcome();
        ApiManager.userSync("{\"gold\":1}", 3, older);
        JSONObject kept = JSON.parseObject(older.get().substring(3)).getJSONObject("data");
        assertEquals("{\"gold\":9}", kept.getString("archive"));
        assertEquals(5, kept.getIntValue("archiveVersion"));
        assertTrue(unity("UserSync", 2).contains("archiveVersion\":5"));
    }

    @Test
    public void secretKeyedAnswerDecrypts() throws Exception {
        Outcome outcome = new Outcome();
        // The answer is checked after the SDK decodes it with the game secret; 0.8 is the
        // adrevenuekey the test server puts in its Map.
        ApiManager.configSync("2.7.0", 0, outcome);
        JSONObject map = JSON.parseObject(outcome.get().substring(3)).getJSONObject("data").getJSONObject("Map");
        assertEquals("0.8", map.getString("adrevenuekey"));
    }

    @Test
    public void requestSignedWithAnotherSecretIsRefused() throws Exception {
        // Re-initialising with another secret makes the request's signature disagree with the
        // server's, so the login fails with "sign error" and Unity receives 402.
        ApiManager.init(activity, GAME_ID, "anotherSecret", false);
        String outcome = login("device-1");
        assertTrue(outcome, outcome.startsWith("failed") && outcome.contains("sign error"));
        assertTrue(unity("UserLogin", 1).contains("402"));
    }

    @Test
    public void failedHttpAnswerReachesFailed() throws Exception {
        // The root now points at a path the server does not answer, and init runs again after the
        // property change, as in ServerTest's setup; the failure text carries -200.
        System.setProperty("solnevik.api.root", root + "/nothing");
        ApiManager.init(activity, GAME_ID, SECRET, false);
        Outcome outcome = new Outcome();
        ApiManager.configSync("2.7.0", 0, outcome);
        assertTrue(outcome.get(), outcome.get().startsWith("failed") && outcome.get().contains("-200"));
    }

    @Test
    public void successHandlerThatThrowsIsNotAlsoToldFailed() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The success handler records its call and then throws; the test checks that the same
        // request is not also reported through failed().
        ApiManager.configSync("2.7.0", 0, new NetCallBack() {
            @Override
            public void success(String body) {
                calls.add("success");
                throw new IllegalStateException("game's handler fails");
            }

            @Override
            public void failed(String errorStr) {
                calls.add("failed");
            }
        });
        // Polls up to 400 × 50 ms (about 20 s) for the first callback, then waits 300 ms more so a
        // late failed() call would already be in the list.
        for (int i = 0; i < 400 && calls.isEmpty(); i++) Thread.sleep(50);
        Thread.sleep(300);
        assertEquals(List.of("success"), calls);
    }
}
