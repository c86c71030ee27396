/*
 * Sends analytics to AppsFlyer, Facebook app events, Umeng and Firebase, and runs server
 * validation of Google Play purchases. initStatistics sets up the SDKs that the other methods log
 * through, and AppsFlyer's attribution callback fills the shared conversionData. The event methods
 * look up the context through ApiManager.getContext() on every call and send one event to one or
 * more platforms. validateAndTrackInAppPurchase stores the purchase in SPUtils under "PurchaseObj"
 * before calling ApiManager.googleValidate. On success it clears that record and messages Unity,
 * and it hands off to buyProduct only when the server says the revenue has not been uploaded yet.
 */
package com.solnevik.statistics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.SPUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计：AppsFlyer、Facebook 应用事件、友盟、Firebase
 */
public class StatisticsManager {
    private static final String TAG = "StatisticsManager";

    /**
     * AppsFlyer 归因数据（json），数据上报时带上
     */
    public static String conversionData;

    public static void initStatistics(Application application, String faceBookStatisticsId,
                                      String app_flyers_id, String umengId, String umengChannel) {
        // Facebook gets its application id before sdkInitialize, and AppsFlyer is given its
        // listener in init before start, so each SDK begins with its configuration in place; Umeng
        // is set up for the phone device type with a null push secret.
        FacebookSdk.setApplicationId(faceBookStatisticsId);
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);

        AppsFlyerLib.getInstance().init(app_flyers_id, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                // Runs when AppsFlyer delivers attribution; until then, or after a failure,
                // conversionData keeps its previous value, and each later success overwrites it
                // with the whole map serialised by fastjson.
                conversionData = JSON.toJSONString(map);
                LogUtils.d(TAG, "conversionData:" + conversionData);
            }

            @Override
            public void onConversionDataFail(String s) {
                LogUtils.e(TAG, "onConversionDataFail:" + s);
            }

            // App-open attribution is ignored; only the conversion data is kept.
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
            }

            @Override
            public void onAttributionFailure(String s) {
                LogUtils.e(TAG, "onAttributionFailure:" + s);
            }
        }, application);
        AppsFlyerLib.getInstance().start(application);

        UMConfigure.init(application, umengId, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    /**
     * 自定义事件，发给所有统计平台
     *
     * @param eventName   事件名
     * @param eventValues 事件参数 json
     */
    public static void customEvent(String eventName, String eventValues) {
        Context context = ApiManager.getContext();
        Map<String, Object> values = new HashMap<>();
        Bundle bundle = new Bundle();
        // A null or empty eventValues sends the event with no parameters, while text that fastjson
        // cannot parse throws before any platform is called.
        JSONObject json = eventValues == null || eventValues.isEmpty() ? new JSONObject() : JSON.parseObject(eventValues);
        // Each key goes into a map for AppsFlyer and Umeng with its value type kept, and into a
        // Bundle for Facebook and Firebase as text; for example {"level":3} gives level=3 in the
        // map and "3" in the bundle.
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        AppsFlyerLib.getInstance().logEvent(context, eventName, values);
        AppEventsLogger.newLogger(context).logEvent(eventName, bundle);
        MobclickAgent.onEventObject(context, eventName, values);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    /**
     * 只发给 AppsFlyer 的事件
     */
    public static void customEventAf(String eventName, String eventValue) {
        Map<String, Object> values = new HashMap<>();
        // The event name is also the only parameter key, so customEventAf("level", "5") logs event
        // level with {level: "5"}.
        values.put(eventName, eventValue);
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext(), eventName, values);
    }

    public static void fireBaseCustomEvent(String eventName, Bundle params) {
        // Firebase only; the Bundle is passed through as given.
        FirebaseAnalytics.getInstance(ApiManager.getContext()).logEvent(eventName, params);
    }

    /**
     * 购买成功的收入统计
     *
     * @param priceMicros 价格（微单位）
     */
    public static void buyProduct(long priceMicros, String productId, String currency) {
        Context context = ApiManager.getContext();
        // Micros to whole units: 990000 becomes 0.99.
        double revenue = priceMicros / 1000000d;
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REVENUE, revenue);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.CONTENT_ID, productId);
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, values);

        Bundle bundle = new Bundle();
        bundle.putString("content_id", productId);
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217,
        // and by then the AppsFlyer purchase has already been logged; Facebook gets
        // BigDecimal.valueOf of the same double.
        AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currency), bundle);
    }

    /**
     * 购买校验（PayUtil 反射调用）：保存待校验的购买到 "PurchaseObj"，向服务器校验，成功后清除并通知 Unity，
     * 失败则保留，下次启动由 ApiManager.ReUpPurchaseData 补发；同时交给 AppsFlyer 校验
     *
     * @param type inapp / subs
     */
    public static void validateAndTrackInAppPurchase(String publicKey, String signature, String purchaseData,
                                                     long priceMicros, String currency, String type, String actId) {
        // fastjson maps the Play purchase JSON onto PurchaseBean; its token, order id and product
        // id feed the server check below.
        PurchaseBean purchaseBean = JSON.parseObject(purchaseData, PurchaseBean.class);
        PurchaseObj purchaseObj = new PurchaseObj();
        purchaseObj.setPurchaseBean(purchaseBean);
        purchaseObj.setPrice(priceMicros);
        purchaseObj.setActId(actId);
        purchaseObj.setCurrency(currency);
        purchaseObj.setType(skuType(type));
        // Written before the network call, so an interrupted validation still leaves the record;
        // only one record fits under this key, so a purchase saved before an earlier one has
        // succeeded replaces it.
        SPUtils.getInstance().put("PurchaseObj", JSON.toJSONString(purchaseObj));
        ApiManager.googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(), purchaseBean.getProductId(),
                purchaseObj.getType(), actId, new NetCallBack() {
                    @Override
                    public void success(String data) {
                        // The record is set to an empty string rather than removed.
                        SPUtils.getInstance().put("PurchaseObj", "");
                        JSONObject result = JSON.parseObject(data);
                        // Unity's Validate payload is the bean's fields as JSON plus the server's
                        // orderstate, for example orderId GPA.7 with orderstate 1.
                        JSONObject params = (JSONObject) JSON.toJSON(purchaseBean);
                        params.put("orderstate", result.getInteger("orderstate"));
                        UnityPlayerBridge.sendMsg("PottingMobile", "Validate", params.toJSONString());
                        // Revenue goes to the analytics SDKs only when uploadstate is 0, so a
                        // repeat validation of the same token answered with uploadstate 1 sends no
                        // second purchase event.
                        if (result.getIntValue("uploadstate") == 0) {
                            buyProduct(priceMicros, purchaseBean.getProductId(), currency);
                        }
                    }

                    @Override
                    public void failed(String errorStr) {
                        LogUtils.e(TAG, "validate failed, kept for resend: " + errorStr);
                    }
                });
        Map<String, String> additional = new HashMap<>();
        additional.put("actId", actId);
        // This runs right after the server call is started, whatever that call returns; the price
        // goes as text in whole units (990000 gives "0.99"), with actId as an extra field.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(ApiManager.getContext(), publicKey, signature,
                purchaseData, String.valueOf(priceMicros / 1000000d), currency, additional);
    }

    /**
     * 服务器校验用的 skutype：inapp 为 0，subs 为 1
     */
    private static int skuType(String type) {
        // Anything other than exactly "subs", including null or "inapp", maps to 0.
        return "subs".equals(type) ? 1 : 0;
    }
}
