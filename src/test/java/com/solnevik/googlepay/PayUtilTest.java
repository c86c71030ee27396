/*
 * Drives PayUtil through its product-query, purchase, settling and validation paths against the
 * billing classes and the game server that ServerTest provides. It checks what reaches Unity, the
 * shared preferences, the pay callback and the logged events. Billing answers are posted to the
 * main looper, so every call is followed by idle() before anything is checked. Before each test,
 * billing is put back to unpaid and a callback is registered that turns each PayCallBack call into
 * a line in outcomes; tests that need a paid flow call PlayStore.reset(true) themselves.
 */
package com.solnevik.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.solnevik.api.ApiManager;
import com.solnevik.api.ServerTest;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PayUtilTest extends ServerTest {
    private final PayUtil payUtil = new PayUtil();
    /**
     * Lines such as "paid gems_100", "fail 2" or "settled 0", in the order the callbacks arrive;
     * JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void unpaid() {
        PlayStore.reset(false);
        payUtil.setPayCallBack(new PayCallBack() {
            @Override
            public void onPaySuccess(List<Purchase> purchases) {
                outcomes.add("paid " + purchases.get(0).getSkus().get(0));
            }

            @Override
            public void onPayFail(String code) {
                outcomes.add("fail " + code);
            }

            @Override
            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult) {
                // The number is the acknowledge response code, 0 when settling went through.
                outcomes.add("settled " + billingResult.getResponseCode());
            }
        });
    }

    private static void idle() {
        // Runs every queued main-looper task, including tasks that running ones post, so a billing
        // answer and PayUtil's reaction to it both finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for an event the statistics got (the Facebook app events stand-in logs each).
     */
    private static String event(String name) throws InterruptedException {
        // Polls up to 400 times with 50 ms pauses, about 20 seconds, because the event may be
        // logged after idle() has returned.
        for (int i = 0; i < 400; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookEvents")) {
                // Requiring a space after the name keeps one event name from matching another that
                // merely starts with it.
                if (item.msg.startsWith(name + " ")) return item.msg;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event " + name);
    }

    @Test
    public void skuDetailsOfBothTypesAreSentAndSaved() throws Exception {
        // Only gems_100 and vip_monthly exist in the catalogue, so a two-entry answer with an
        // inapp entry first and a subs entry second shows the unknown id is dropped and both types
        // were asked.
        payUtil.querySkuDetail(activity, "[\"gems_100\",\"vip_monthly\",\"no_such_sku\"]");
        idle();
        String details = unity("SkuDetail", 1);
        JSONArray list = JSON.parseArray(details);
        assertEquals(2, list.size());
        // 990000 micros is 0.99, the amount the purchase event later reports.
        assertEquals(990000, list.getJSONObject(0).getIntValue("price_amount_micros"));
        assertEquals("subs", list.getJSONObject(1).getString("type"));
        assertEquals(details, SPUtils.getInstance().getString("SkuDetail"));

        payUtil.querySkuDetail(activity, "[]");
        idle();
        // An empty id list answers Unity with an empty string, not "[]".
        assertEquals("", unity("SkuDetail", 2));
    }

    @Test
    public void unpaidAndUnknownPurchasesFailWithTheirCodes() throws Exception {
        // Unpaid, the flow ends as cancelled, which reaches Unity as "2" with the user_cancel
        // toast and a PayFail event.
        payUtil.InternalPay(activity, "gems_100", PayUtil.INAPP, "act-1");
        idle();
        assertEquals("2", unity("internalPayResult", 1));
        assertEquals(activity.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(event("PayFail").contains("errorMsg=2"));

        // An id missing from the catalogue fails with "0", and onPayFail gets the same codes as
        // Unity, in the same order.
        payUtil.InternalPay(activity, "no_such_sku", PayUtil.INAPP, "act-1");
        idle();
        assertEquals("0", unity("internalPayResult", 2));
        assertEquals(List.of("fail 2", "fail 0"), outcomes);
    }

    @Test
    public void paidPurchasesAreSettledAndValidatedAtTheServer() throws Exception {
        PlayStore.reset(true);
        payUtil.InternalPay(activity, "gems_100", PayUtil.INAPP, "act-1");
        idle();
        assertEquals("1", unity("internalPayResult", 1));
        // The acknowledged purchase and the validated one must carry the same orderId, and the
        // server answers orderstate 1.
        String orderId = JSON.parseObject(unity("acknowledgePurchase", 1)).getString("orderId");
        JSONObject validated = JSON.parseObject(unity("Validate", 1));
        assertEquals(orderId, validated.getString("orderId"));
        assertEquals(1, validated.getIntValue("orderstate"));
        assertTrue(event("purchase").startsWith("purchase 0.99 USD"));

        payUtil.InternalPay(activity, "vip_monthly", PayUtil.SUBS, "");
        idle();
        assertTrue(unity("Validate", 2).contains("vip_monthly"));
        // Each paid purchase gives onPaySuccess, then an acknowledge response with code 0.
        assertEquals(List.of("paid gems_100", "settled 0", "paid vip_monthly", "settled 0"), outcomes);
        // Once validation succeeds, nothing is left under PurchaseObj to resend.
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }

    @Test
    public void queryPurchasesListsAndSettlesWhatWasBought() throws Exception {
        List<Purchase> listed = new ArrayList<>();
        payUtil.setQueryPurchasesListener(new QueryPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                listed.addAll(purchases);
            }

            @Override
            public void onNoData() {
                // Throwing here fails the test if either query reports no data, including the
                // first, whose list is empty.
                throw new AssertionError("no data");
            }
        });
        payUtil.queryPurchases(activity, PayUtil.INAPP);
        idle();
        assertEquals("[]", unity("Purchase", 1));

        Purchase earlier = PlayStore.boughtEarlier("gems_550");
        payUtil.queryPurchases(activity, PayUtil.INAPP);
        idle();
        // The earlier purchase is listed with its token, handed to the listener unchanged and sent
        // for validation.
        assertTrue(unity("Purchase", 2).contains(earlier.getPurchaseToken()));
        assertEquals(earlier.getOriginalJson(), listed.get(0).getOriginalJson());
        assertTrue(unity("Validate", 1).contains("gems_550"));
    }

    @Test
    public void checkPurchasesSettlesUnacknowledgedOnes() throws Exception {
        PlayStore.boughtEarlier("vip_monthly");
        payUtil.checkPurchases(activity, PayUtil.SUBS);
        idle();
        assertEquals("subs", unity("CheckPurchase", 1));
        assertTrue(unity("Validate", 1).contains("vip_monthly"));
    }

    @Test
    public void historyListsPastPurchases() throws Exception {
        payUtil.queryHistoryPurchases(activity, PayUtil.SUBS);
        idle();
        // With no history Unity gets an empty string, while queryPurchases sends "[]" for nothing
        // owned.
        assertEquals("", unity("HistoryPurchase", 1));

        Purchase earlier = PlayStore.boughtEarlier("vip_monthly");
        payUtil.queryHistoryPurchases(activity, PayUtil.SUBS);
        payUtil.queryPurchasesAsync(activity);
        idle();
        assertEquals("[" + earlier.getOriginalJson() + "]", unity("HistoryPurchase", 2));
    }

    @Test
    public void validationThatFailedIsResentOnTheNextStart() throws Exception {
        PlayStore.reset(true);
        // With the server stopped, validation fails and the purchase is kept under PurchaseObj
        // together with its actId.
        server.stop();
        payUtil.InternalPay(activity, "gems_100", PayUtil.INAPP, "act-2");
        idle();
        String saved = SPUtils.getInstance().getString("PurchaseObj");
        assertEquals("act-2", JSON.parseObject(saved).getString("actId"));

        startServer();
        ApiManager.ReUpPurchaseData();
        // idleFor moves the looper clock on five seconds, so tasks posted with a delay run too,
        // not only the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String orderId = JSON.parseObject(saved).getJSONObject("purchaseBean").getString("orderId");
        assertEquals(orderId, JSON.parseObject(unity("Validate", 1)).getString("orderId"));
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }
}
