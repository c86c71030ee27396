/*
 * Wraps Google Play Billing for a Unity game: it starts purchases, queries owned purchases,
 * purchase history and SKU details, and acknowledges or consumes bought items. Each public entry
 * point builds a new BillingClient into the shared billingClient field, connects, and does its
 * work in the setup callback. Results go to the Unity object as string codes through
 * UnityPlayerBridge.sendMsg, to an optional PayCallBack or QueryPurchasesListener, and to
 * analytics through sendEvent. Purchase outcomes all arrive in purchasesUpdatedListener, which
 * relies on the activity, mSkuId and mSkuType left by the last InternalPay call. Bought items then
 * pass through handlePurchase, which acknowledges or consumes them and reconnects to look up
 * prices for purchase validation.
 */
package com.solnevik.googlepay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;
import com.solnevik.statistics.StatisticsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PayUtil {
    private static final String TAG = "PayUtil";
    private static final String UNITY_OBJECT = "PottingMobile";
    /**
     * The codes "2", "3", "4", "0", "1" and "-1" are the payloads of the Unity "internalPayResult"
     * message, and all but "1" are also passed to PayCallBack.onPayFail, so the Unity side must
     * use the same values.
     */
    private static final String USER_CANCEL = "2";
    private static final String ITEM_UNAVAILABLE = "3";
    private static final String ITEM_ALREADY_OWNED = "4";
    private static final String ERROR = "0";
    private static final String OK = "1";
    private static final String NO_SERVICE = "-1";
    /**
     * Used both as the Unity method name and as the SPUtils key under which querySkuDetail caches
     * its last result.
     */
    private static final String SKU_DETAIL = "SkuDetail";
    /**
     * These match the billing library's SkuType strings; handlePurchase and handleCheckPurchase
     * compare the given skuType with them to choose between acknowledging (subs) and consuming
     * (inapp).
     */
    public static final String SUBS = "subs";
    public static final String INAPP = "inapp";

    /**
     * Replaced by every entry point and by handlePurchase(Purchase); anonymous callbacks read this
     * field when they run, not the client that was current when they were registered.
     */
    private BillingClient billingClient;
    /**
     * Activity code from InternalPay; it is passed as the last argument of purchase validation in
     * handlePurchase(Purchase) and stays empty until a pay call sets it.
     */
    private String actId = "";
    /**
     * Last Activity handed to InternalPay, checkPurchases, queryPurchases or querySkuDetail; it is
     * used to launch the billing flow, show toasts and build the client in
     * handlePurchase(Purchase).
     */
    private Activity activity;
    /**
     * Set by InternalPay and read by purchasesUpdatedListener as the projectId of PayFail events.
     */
    private String mSkuId;
    private PayCallBack mPayCallBack;
    private QueryPurchasesListener mQueryPurchasesListener;
    /**
     * Set by InternalPay; purchasesUpdatedListener uses it to decide whether a new purchase is
     * acknowledged or consumed.
     */
    private String mSkuType;

    /**
     * A null argument keeps the previous callback, so this setter cannot clear it.
     */
    public void setPayCallBack(PayCallBack payCallBack) {
        if (payCallBack != null) {
            mPayCallBack = payCallBack;
        }
    }

    /**
     * Unlike setPayCallBack, passing null here removes the listener.
     */
    public void setQueryPurchasesListener(QueryPurchasesListener queryPurchasesListener) {
        mQueryPurchasesListener = queryPurchasesListener;
    }

    /**
     * Passes one fixed string as both the external and the internal customer ID; launchBillingFlow
     * sends them to the billing flow as the account ID and the profile ID.
     */
    public void InternalPay(final Activity con, final String skuId, final String skuType, String acId) {
        InternalPay(con, skuId, skuType, acId, "solnevik", "solnevik");
    }

    /**
     * Only logs and returns whether activity is non-null; callers use the result to guard Toast
     * calls that would fail without an Activity.
     */
    private boolean isNotnullActivity(Activity activity) {
        if (activity == null) {
            LogUtils.e("activity is null");
            return false;
        } else {
            Log.d("SolneVik", "activity is not null");
            return true;
        }
    }

    /**
     * 支付
     *
     * @param con   上下文
     * @param skuId 商品ID
     * @param skuType
     * @param acId  活动代码
     */
    public void InternalPay(final Activity con, final String skuId, final String skuType, String acId, final String externalCustID, final String internalCustID) {
        // The activity is stored before validation, so even a rejected call replaces the shared
        // activity.
        activity = con;
        // Only con is null-checked; skuId and skuType must be non-null, because isEmpty is called
        // on them directly.
        if (con == null || skuId.isEmpty() || skuType.isEmpty()) {
            LogUtils.e("PayUtil", "初始化参数异常");
            return;
        }
        actId = acId;
        isNotnullActivity(activity);
        mSkuId = skuId;
        mSkuType = skuType;
        // The previous client is closed before it is replaced, so this path does not leave an
        // earlier connection open.
        if (null != billingClient) {
            billingClient.endConnection();
        }
        // Every client is given the same purchasesUpdatedListener, so the result of a flow
        // launched from any client goes through that one handler.
        billingClient = BillingClient.newBuilder(con)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup goes on to the SKU lookup and the purchase screen; any
                // other setup result reports NO_SERVICE ("-1") to Unity and to the callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    launchBillingFlow(skuId, skuType, externalCustID, internalCustID);
                } else {
                    LogUtils.e(TAG, billingResult.getDebugMessage());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", NO_SERVICE);
                    if (mPayCallBack != null) {
                        mPayCallBack.onPayFail(NO_SERVICE);
                    }
                }
            }

            // Disconnects are ignored, and no reconnect is attempted.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        // Sent as soon as startConnection returns, before setup finishes, so CallPay is logged
        // whether or not the flow opens; skuId "gem_100" gives {"projectId":"gem_100"}, with the
        // id inserted without escaping.
        sendEvent("CallPay", "{\"projectId\":\"" + skuId + "\"}");
    }

    /**
     * 检查订阅
     */
    public void checkPurchases(Activity activity, final String skuType) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup response code is not checked; queryPurchases is the library's
                // synchronous call that returns cached purchases of the given type.
                Purchase.PurchasesResult subs = billingClient.queryPurchases(skuType);
                if (subs.getPurchasesList() != null) {
                    for (int i = 0; i < subs.getPurchasesList().size(); i++) {
                        // Purchases that are already acknowledged are skipped; handleCheckPurchase
                        // checks the purchase state again.
                        if (!subs.getPurchasesList().get(i).isAcknowledged()) {
                            handleCheckPurchase(skuType, subs.getPurchasesList().get(i));
                        }
                    }
                }
                // Runs once the loop has started every acknowledge or consume request.
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Reports every owned purchase of skuType to Unity's "Purchase" method and to
     * mQueryPurchasesListener, and passes each purchase through handlePurchase.
     */
    public void queryPurchases(Activity activity, final String skuType) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Purchase.PurchasesResult subs = billingClient.queryPurchases(skuType);
                List<String> purchases = new ArrayList<>();
                if (subs.getPurchasesList() != null) {
                    for (int i = 0; i < subs.getPurchasesList().size(); i++) {
                        purchases.add(subs.getPurchasesList().get(i).getOriginalJson());
                        // Every purchase is passed on; handlePurchase itself skips those that are
                        // not PURCHASED, and acknowledges or consumes only those that are
                        // unacknowledged.
                        handlePurchase(skuType, subs.getPurchasesList().get(i));
                    }
                    // org.json wraps each element as a JSON string, so Unity gets quoted, escaped
                    // entries such as ["{\"orderId\":...}"], unlike listToJson, which joins the
                    // raw objects; an empty but non-null list gives "[]" and an empty onSuccess.
                    JSONArray array = new JSONArray(purchases);
                    LogUtils.d(TAG, array.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", array.toString());
                    if (mQueryPurchasesListener != null) {
                        mQueryPurchasesListener.onSuccess(subs.getPurchasesList());
                    }
                } else {
                    if (mQueryPurchasesListener != null) {
                        mQueryPurchasesListener.onNoData();
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", "");
                }
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Does not set the activity field; results go only to Unity's "HistoryPurchase" method.
     */
    public void queryHistoryPurchases(Activity activity, final String skuType) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The history query is asynchronous, so its listener runs after this callback
                // continues.
                billingClient.queryPurchaseHistoryAsync(skuType,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(
                                    BillingResult billingResult,
                                    List<PurchaseHistoryRecord> purchasesList) {
                                List<String> list = new ArrayList<>();
                                if (purchasesList != null) {
                                    for (int i = 0; i < purchasesList.size(); i++) {
                                        list.add(purchasesList.get(i).getOriginalJson());
                                    }
                                    // listToJson returns "" for an empty list, so Unity gets ""
                                    // both for no history and for a null list; two records give
                                    // "[{...},{...}]".
                                    String result = listToJson(list);
                                    LogUtils.d(TAG, result);
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", result);
                                } else {
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", "");
                                }
                            }
                        });
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Connects a new client and ends the connection as soon as setup finishes; it makes no query
     * and reports nothing.
     */
    public void queryPurchasesAsync(Activity activity) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * 查询SKU信息
     *
     * @param con
     * @param skuIdJson
     */
    public void querySkuDetail(final Activity con, final String skuIdJson) {
        // As in InternalPay, the activity is stored before the null check.
        activity = con;
        if (con == null) {
            LogUtils.e("PayUtil", "初始化参数异常");
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            return;
        }
        if (TextUtils.isEmpty(skuIdJson)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            LogUtils.e("PayUtil", "查询ID不能为空");
            return;
        }
        // Gson parses the array into strings; text that is not a JSON array makes Gson throw
        // rather than return.
        final List<String> skuIds = new Gson().fromJson(skuIdJson, new TypeToken<List<String>>() {
        }.getType());
        // Shared by both nested callbacks: in-app results are added first and subscription results
        // after them.
        final List<String> list = new ArrayList<>();
        billingClient = BillingClient.newBuilder(con)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        //判断是否连接成功
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup sends nothing to Unity, so the caller gets no SKU_DETAIL reply in
                // that case.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //构建skus参数
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // The same IDs are queried as INAPP and then as SUBS, so an ID of either type
                    // is found without the caller giving its type.
                    params.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            list.add(skuDetails.getOriginalJson());
                                        }
                                    }
                                    // The builder is reused with only the type changed; the SUBS
                                    // query starts whatever the INAPP result was.
                                    params.setSkusList(skuIds).setType(BillingClient.SkuType.SUBS);
                                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                    list.add(skuDetails.getOriginalJson());
                                                }
                                            }
                                            // One in-app and one subscription match give "[{inapp
                                            // json},{subs json}]"; no matches give "", which is
                                            // still sent and cached.
                                            String skuDetail = listToJson(list);
                                            LogUtils.d("SKU", skuDetail);
                                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, skuDetail);
                                            // The cache is overwritten on every completed query,
                                            // including an empty one.
                                            SPUtils.getInstance().put(SKU_DETAIL, skuDetail);
                                            billingClient.endConnection();
                                        }
                                    });
                                }
                            });
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Looks up the single requested SKU as the given skuType and opens the purchase screen; the
     * outcome of the purchase arrives in purchasesUpdatedListener, not here.
     */
    private void launchBillingFlow(final String sku, String skuType, final String externalCustID, final String internalCustID) {
        final List<String> list = new ArrayList<>();
        list.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(list).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // Only the detail whose SKU equals the requested id launches the
                                // flow; if none matches, nothing is reported.
                                if (skuDetails.getSku().equals(sku)) {
                                    BillingFlowParams billingParam = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .setObfuscatedAccountId(externalCustID)
                                            .setObfuscatedProfileId(internalCustID)
                                            .build();
                                    // Uses the shared activity field, which InternalPay set just
                                    // before connecting.
                                    billingClient.launchBillingFlow(activity, billingParam);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_ALREADY_OWNED);
                            if (mPayCallBack != null) {
                                mPayCallBack.onPayFail(ITEM_ALREADY_OWNED);
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", sku);
                            jsonObject.put("errorMsg", ITEM_ALREADY_OWNED);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_UNAVAILABLE);
                            if (mPayCallBack != null) {
                                mPayCallBack.onPayFail(ITEM_UNAVAILABLE);
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", sku);
                            jsonObject.put("errorMsg", ITEM_UNAVAILABLE);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        } else {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                            LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                            if (mPayCallBack != null) {
                                mPayCallBack.onPayFail(ERROR);
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", sku);
                            jsonObject.put("errorMsg", ERROR);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        }
                    }
                });
    }

    /**
     * Receives the result of any billing flow; it reads mSkuId, mSkuType and activity as left by
     * the last InternalPay, so it describes the most recent pay call.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            // OK with a null list falls through to the final error branch and is reported as "0".
            if (responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                // Success is reported to Unity and the callback before the purchase is
                // acknowledged or consumed.
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", OK);
                if (mPayCallBack != null) {
                    mPayCallBack.onPaySuccess(purchases);
                }
                for (Purchase purchase : purchases) {
                    // mSkuType decides whether each purchase is acknowledged (subs) or consumed
                    // (inapp).
                    handlePurchase(mSkuType, purchase);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", USER_CANCEL);
                if (mPayCallBack != null) {
                    mPayCallBack.onPayFail(USER_CANCEL);
                }
                // The toast runs only when an Activity is present; the Unity message and the
                // callback are sent either way.
                if (isNotnullActivity(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.user_cancel), Toast.LENGTH_LONG).show();
                }
                billingClient.endConnection();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", USER_CANCEL);
                sendEvent("PayFail", jsonObject.toJSONString());
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // Here an already-owned result is reported as "0", while the same condition during
                // the SKU lookup in launchBillingFlow is reported as "4".
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null) {
                    mPayCallBack.onPayFail(ERROR);
                }
                if (isNotnullActivity(activity)) {
                    Toast.makeText(activity, "ITEM_ALREADY_OWNED", Toast.LENGTH_LONG).show();
                }
                // The connection is ended first, and checkPurchases then builds a new client to
                // finish the owned item still unacknowledged, so a later purchase is not blocked.
                billingClient.endConnection();
                checkPurchases(activity, mSkuType);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", ERROR);
                sendEvent("PayFail", jsonObject.toJSONString());
            } else {
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null) {
                    mPayCallBack.onPayFail(ERROR);
                }
                if (isNotnullActivity(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.pay_error), Toast.LENGTH_LONG).show();
                }
                billingClient.endConnection();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", ERROR);
                sendEvent("PayFail", jsonObject.toJSONString());
            }
        }
    };

    /**
     * 对已支付且未确认的订单：订阅进行确认，内购进行消耗
     */
    private void handlePurchase(String skuType, final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // An empty skuType, or a type other than subs or inapp, skips both acknowledge and
                // consume, but the pay-success event below is still sent.
                if (!TextUtils.isEmpty(skuType)) {
                    if (skuType.equals(SUBS)) {
                        //订阅
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        // The response code is not checked; the callback, the
                                        // Unity message and the price lookup run on failure too.
                                        if (mPayCallBack != null) {
                                            mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                                        }
                                        UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                                        LogUtils.d(purchase.getOriginalJson());
                                        // Reconnects to look up prices and report the purchase for
                                        // validation.
                                        handlePurchase(purchase);
                                    }
                                });
                    } else if (skuType.equals(INAPP)) {
                        //内购
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                if (mPayCallBack != null) {
                                    mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                                }
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                                handlePurchase(purchase);
                            }
                        });
                    }
                }
                // getSkus() is a list, so toString gives its bracketed form: SKU gem_100 produces
                // {"projectId":"[gem_100]"}.
                String skuId = purchase.getSkus().toString();
                // Sent right after the acknowledge or consume request is issued, before its result
                // is known.
                sendEvent("youloftpaysuccess", "{\"projectId\":\"" + skuId + "\"}");
            }
            // Runs for every PURCHASED purchase, acknowledged or not.
            billingClient.endConnection();
        }
    }

    /**
     * Builds its own client in the shared field from the activity field, which must be non-null;
     * for each SKU detail found, it passes the price and currency to
     * validateAndTrackInAppPurchase.
     */
    private void handlePurchase(final Purchase purchase) {
        final List<String> skuIds = purchase.getSkus();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //构建skus参数
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // The purchase's SKUs are looked up first as INAPP and then as SUBS; the type
                    // label passed to validation records which query matched.
                    params.setSkusList(purchase.getSkus()).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            // Price comes from the SKU details in micros: 0.99 USD
                                            // is passed as 990000 with currency code "USD".
                                            validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY, purchase.getSignature(), purchase.getOriginalJson(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), INAPP);
                                        }
                                    }
                                    // The builder is reused with the type switched to SUBS, and
                                    // the query runs whatever the INAPP result was.
                                    params.setSkusList(skuIds).setType(BillingClient.SkuType.SUBS);
                                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                    validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY, purchase.getSignature(), purchase.getOriginalJson(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), SUBS);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                }
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Finds StatisticsManager by name at runtime and calls its static
     * validateAndTrackInAppPurchase; the reflective call takes actId last, while this method takes
     * it first.
     */
    public static void validateAndTrackInAppPurchase(String actId, String publicKey, String signature, String purchaseData, long priceMicros, String currency, String type) {
        try {
            Class<?> c = Class.forName("com.solnevik.statistics.StatisticsManager");
            // The parameter classes must match the target signature exactly (five Strings, a long,
            // then a String), or getMethod throws NoSuchMethodException.
            Method method = c.getMethod("validateAndTrackInAppPurchase", new Class<?>[]{String.class, String.class, String.class, long.class, String.class, String.class, String.class});
            // A null receiver works because the target is static; priceMicros is boxed to Long and
            // unboxed by invoke.
            method.invoke(null, new Object[]{publicKey, signature, purchaseData, priceMicros, currency, type, actId});
        } catch (ClassNotFoundException classNotFoundException) {
            // Each lookup or call failure is only printed; the caller is never told that
            // validation did not run.
            classNotFoundException.printStackTrace();
        } catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        } catch (InvocationTargetException invocationTargetException) {
            invocationTargetException.printStackTrace();
        }

    }


    /**
     * 发送事件
     *
     * @param eventName
     * @param eventValues
     */
    public static void sendEvent(String eventName, String eventValues) {
        StatisticsManager.customEvent(eventName, eventValues);
    }

    /**
     * Like handlePurchase but for checkPurchases: it reports "CheckPurchase" with the type string
     * to Unity, and does not call PayCallBack or send the pay-success event.
     */
    private void handleCheckPurchase(String skuType, Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                if (!TextUtils.isEmpty(skuType)) {
                    if (skuType.equals(SUBS)) {
                        //订阅
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", SUBS);
                                    }
                                });
                    } else if (skuType.equals(INAPP)) {
                        //内购
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", INAPP);
                            }
                        });
                    }
                }
                // Starts the price lookup and validation straight away, without waiting for the
                // acknowledge or consume result, and for any skuType.
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Joins strings that are already JSON into one JSON array without quoting them: ["{\"a\":1}",
     * "{\"b\":2}"] becomes [{"a":1},{"b":2}]; an empty or null list gives "".
     */
    private String listToJson(List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (list.size() > 0) {
            for (String value : list) {
                sb.append(value);
                sb.append(",");
            }
            // Overwrites the trailing comma with the closing bracket, so "[x,y," becomes "[x,y]".
            sb.setCharAt(sb.length() - 1, ']');
        } else {
            sb.append("]");
        }
        return sb.toString();
    }
}
