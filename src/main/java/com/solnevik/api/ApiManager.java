/*
 * A static client for a game back end. init stores the game id and secret, restores a saved user
 * id and token, builds the shared OkHttpClient and picks the root URL, and every later request
 * depends on that state. Most request methods put their own fields in a JSON body and pass the
 * same values to getParamsList, which returns a nonce, a timestamp in seconds and an MD5 sign;
 * getParamsJsonObject then merges these into the body before post sends it. post turns each
 * outcome into an OkBean that counts as succeeded only when the HTTP status is 200 and the body
 * code is 200. Callers often decrypt the body's data field with getJsonDec, using a key that
 * differs for logged-in calls, and report to the optional NetCallBack and usually to the
 * UnityPlayerBridge. init must run first, and userLogin or the restored values supply the user id
 * and token that logged-in calls check for.
 */
package com.solnevik.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.config.OkBean;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.callbcak.OkNetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.AdvertisingIdClient;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.PhoneUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.StatisticsManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiManager {
    private static final String TAG = "ApiManager";
    /**
     * Name of the bridge object that receives the result messages of most methods.
     * ReUpPurchaseData addresses a different object name.
     */
    public static final String UNITY_OBJECT = "PottingMobileServices";

    /**
     * Set by init. Every request method except gameInfoUpload checks this and the secret before
     * sending, and the sign includes the id.
     */
    public static String mGameId;
    /**
     * The secret is never sent in a body. It goes into every sign from getParamsList, and its
     * leading characters form the decryption key in getJsonDec.
     */
    private static String mGameSecret;
    /**
     * Restored by init from SPUtils key "USER_ID" and replaced after a successful userLogin.
     * Logged-in calls treat null or empty as "not logged in".
     */
    public static String mUserId;
    /**
     * Paired with mUserId and stored under "TOKEN". Its first four characters are part of the
     * decryption key for calls that use the token.
     */
    private static String mToken;

    /**
     * Set by init, or by setContext only while still null. Every request reads the package name,
     * version or device data through it.
     */
    private static Activity mActivity;

    /**
     * The default client is used only until init replaces it with the configured one.
     */
    private static OkHttpClient client = new OkHttpClient();
    public static final MediaType OKJSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Base for dataReport only. It stays fixed whether or not debug mode is on.
     */
    private static final String dataReport_root = "https://logapi.gamesdk.example";
    /**
     * Read from a system property in init. When it is non-null, post keeps only the path of each
     * URL and puts this root in front of it.
     */
    private static String apiRoot;

    private static String mChannel;
    /**
     * Stays "" until the background lookup in initAdid finishes. dataReport sends whatever value
     * it holds at that moment.
     */
    private static String adid = "";


    /**
     * Sent in every dataReport context. It starts as "guest" and a successful userLogin changes it
     * to "account".
     */
    private static String account_type = "guest";


    /**
     * Throws NullPointerException if the activity is null or the id or key is empty. The activity
     * is stored before initAdid starts because the background task reads mActivity.
     */
    public static void init(Activity activity, String user, String key, boolean isDebug) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(key) || activity == null) {
            throw new NullPointerException("初始化参数有空");
        }
        mActivity = activity;
        // When the property is unset this is null, and post sends every URL unchanged.
        apiRoot = System.getProperty("solnevik.api.root");
        // The debug flag chooses between two fixed roots. The choice is written into the static
        // UrlConfig.URL_ROOT, which every UrlConfig path below is appended to.
        if (isDebug) {
            UrlConfig.URL_ROOT = "https://testapi.gamesdk.example";
        } else {
            UrlConfig.URL_ROOT = "https://gameapi.gamesdk.example";
        }


        // BODY level logs the headers and full bodies of every request and response through
        // HttpLogger. This includes signs, tokens and encrypted payloads.
        HttpLoggingInterceptor loggingInfo = new HttpLoggingInterceptor(new HttpLogger());
        loggingInfo.setLevel(HttpLoggingInterceptor.Level.BODY);


        // Connect, read and write each time out after 15 seconds. As a network interceptor, the
        // logger sees the request as it goes on the wire.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.addNetworkInterceptor(loggingInfo);
        // Replaces the shared client. Any call made before init would have gone through the
        // default client with no logging and OkHttp's default timeouts.
        client = builder.build();

        mGameId = user;
        mGameSecret = key;


        // Restoring the saved login lets logged-in calls work after a restart without a new
        // userLogin. A null or empty stored value counts as logged out in the later isEmpty
        // checks.
        mUserId = SPUtils.getInstance().getString("USER_ID");
        mToken = SPUtils.getInstance().getString("TOKEN");

        // Started last so the lookup can use the activity stored above. init returns before the ad
        // id is known.
        initAdid();

    }

    /**
     * 判断GOOGPLE服务是否可用
     * 0 success
     * else failed
     *
     * @return
     */
    public static int isGooglePlayServicesAvailable() {
        // Asks Play services twice, once for the log line and once for the return value. The value
        // is a ConnectionResult code, where 0 means SUCCESS. getContext throws if no activity has
        // been set.
        LogUtils.e("isGooglePlayServicesAvailable--" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()));
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    }


    /**
     * Sends data as a JSON POST asynchronously. The callback runs on an OkHttp worker thread, so
     * callers' handlers and bridge messages run off the main thread. The handled cases below each
     * call OnResult once, always with an OkBean whose data holds a "code".
     */
    private static void post(String httpUrl, String data, OkNetCallBack netCallBack) {
        RequestBody body = RequestBody.create(data, OKJSON);
        Request request = new Request.Builder()
                .url(apiRoot == null ? httpUrl : apiRoot + HttpUrl.get(httpUrl).encodedPath())
                .post(body)
                .addHeader("ov", Build.VERSION.RELEASE)
                .addHeader("av", PackageUtils.getVersionName(mActivity))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure or cancellation gives a bean with code -200 and the call's
                // toString as data. The exception text only goes to the log.
                OkBean okBean = new OkBean();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -200);
                jsonObject.put("data", call.toString());
                okBean.setData(jsonObject);
                okBean.setSucceed(false);
                netCallBack.OnResult(okBean);
                LogUtils.e(call.toString() + e.getMessage() + "-->" + httpUrl);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully into a string before the status check. string() consumes
                // the body, so it can be read only once.
                String res = response.body().string();

                // Only status 200 is parsed. Any other status goes to the else branch, and the
                // body text is discarded there.
                if (response.code() == 200) {
                    // Set just before OnResult runs. If the caller's handler throws, the catch
                    // below then returns instead of sending a second, error result.
                    boolean delivered = false;
                    try {
                        // A body that is empty or not a JSON object fails here or on the next
                        // lines, before delivered is set. The catch then reports code -200 with
                        // the raw body text as data.
                        JSONObject responseJson = JSON.parseObject(res);
                        OkBean okBean = new OkBean();
                        okBean.setData(responseJson);
                        // The bean is delivered even when the body code is not 200. It then keeps
                        // OkBean's default succeed flag and carries the server's own code and
                        // data.
                        if (responseJson.getIntValue("code") == 200) {
                            okBean.setSucceed(true);
                        }
                        delivered = true;
                        netCallBack.OnResult(okBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reached when OnResult itself threw after delivery. A second callback
                        // would repeat the result, so the method returns.
                        if (delivered) return;
                        OkBean okBean = new OkBean();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", -200);
                        jsonObject.put("data", res);
                        okBean.setData(jsonObject);
                        okBean.setSucceed(false);
                        netCallBack.OnResult(okBean);
                        LogUtils.e(call.toString() + "-->" + httpUrl);
                    }
                } else {
                    // A non-200 status is reported like a network failure: code -200 and the
                    // call's toString as data.
                    OkBean okBean = new OkBean();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -200);
                    jsonObject.put("data", call.toString());
                    okBean.setData(jsonObject);
                    okBean.setSucceed(false);
                    netCallBack.OnResult(okBean);
                    LogUtils.e(call.toString() + "-->" + httpUrl);
                }
            }
        });
    }


    /**
     * The lookup runs on its own single-thread executor so init is not blocked. shutdown right
     * after execute lets the one queued task finish and then frees the thread. A failure is only
     * printed, and adid stays "".
     */
    private static void initAdid() {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    adid = AdvertisingIdClient.getGoogleAdId(mActivity);
                    LogUtils.e(TAG, "adid:" + adid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        executor.shutdown();

    }


    /**
     * Retries validation of one purchase saved in SPUtils under "PurchaseObj". new Handler() binds
     * to the calling thread's Looper, so this must be called on a thread that has one. The work
     * starts 5000 ms later on that thread.
     */
    public static void ReUpPurchaseData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String purchaseString = SPUtils.getInstance().getString("PurchaseObj");
                LogUtils.e("purchaseString", purchaseString);
                // A null result, or one without a purchase bean, means nothing is pending, and
                // nothing is sent.
                PurchaseObj purchaseObj = JSON.parseObject(purchaseString, PurchaseObj.class);
                if (purchaseObj != null && purchaseObj.getPurchaseBean() != null) {

                    PurchaseBean purchaseBean = purchaseObj.getPurchaseBean();

                    long price = purchaseObj.getPrice();
                    String actid = purchaseObj.getActId();
                    String currency = purchaseObj.getCurrency();

                    // Goes through the callback form of googleValidate, which posts to the user
                    // validation path and passes the decrypted "data" text to success.
                    ApiManager.googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(), purchaseBean.getProductId(), purchaseObj.getType(), actid, new NetCallBack() {
                        @Override
                        public void success(String data) {
                            // The saved purchase is cleared only on success. After a failure it
                            // stays stored and the next call retries it.
                            SPUtils.getInstance().put("PurchaseObj", "");
                            String currencyCode = currency;
                            // A purchase saved without a currency is reported as USD.
                            if (TextUtils.isEmpty(currencyCode)) {
                                currencyCode = "USD";
                            }

                            // data is the JSON text of the decrypted payload, and "uploadstate"
                            // and "orderstate" are read from it.
                            JSONObject jsonObject = JSON.parseObject(data);

                            int uploadstate = jsonObject.getInteger("uploadstate");

                            // The purchase bean is turned into a JSON object, given the server's
                            // orderstate and sent to the "PottingMobile" object. This is a
                            // different bridge object from UNITY_OBJECT.
                            JSONObject params = JSON.parseObject(JSON.toJSON(purchaseBean).toString());
                            params.put("orderstate", jsonObject.getInteger("orderstate"));
                            UnityPlayerBridge.sendMsg("PottingMobile", "Validate", params.toJSONString());

                            // The purchase is reported to statistics only when uploadstate is 0,
                            // using the stored price and the defaulted currency.
                            if (uploadstate == 0) {
                                StatisticsManager.buyProduct(price, purchaseBean.getProductId(), currencyCode);
                            }

                        }

                        @Override
                        public void failed(String msg) {

                            // On failure the saved purchase stays in place, and only a custom
                            // statistics event with the sku, order id and user id is logged.
                            JSONObject params = new JSONObject();
                            params.put("skuid", purchaseBean.getProductId());
                            params.put("orderid", purchaseBean.getOrderId());
                            params.put("userid", mUserId);
                            StatisticsManager.customEvent("youloftpayuploadfail", params.toJSONString());
                        }
                    });
                }
            }
        }, 5000);


    }


    /**
     * 拿到activity
     *
     * @return
     */
    public static Activity getContext() {
        // Throws NullPointerException with a message when neither init nor setContext has supplied
        // an activity.
        return Objects.requireNonNull(mActivity, "初始化activity为空");
    }

    public static void setContext(Activity mContext) {
        // Fills the activity only when none is set, so it never replaces the one given to init.
        if (mActivity == null) {
            ApiManager.mActivity = mContext;
        }
    }


    /**
     * 支付订单
     *
     * @param channel
     * @param goodsid
     */
    public static void channelPayOrder(int channel, String goodsid) {
        // A missing id or secret throws. A missing login only sends LoginStatus "0" to the bridge
        // and returns without a request.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        // isLogin true adds the user id and token to the signed values. The signed values must be
        // the same strings as the body fields, here the channel as text and goodsid.
        List<String> listParams = getParamsList(true, String.valueOf(channel), goodsid);
        JSONObject params = new JSONObject();
        params.put("channel", channel);
        params.put("goodsid", goodsid);
        params.put("userid", mUserId);
        params.put("token", mToken);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                // Success is decrypted with the token-based key. Failure forwards the raw bean
                // data, for example {"code":-200,...}.
                if (json.isSucceed()) {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", getJsonDec(json, true).toString());
                } else {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", json.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Builds the key from the first 4 characters of the token plus the first 4 of the secret, or
     * from the first 8 of the secret alone. For example, token "tok9xyz" with secret "k1k2k3k4k5"
     * gives "tok9k1k2", or "k1k2k3k4" without the token. The token needs at least 4 characters and
     * the secret at least 8, or substring throws StringIndexOutOfBoundsException.
     */
    private static JSONObject getJsonDec(OkBean json, boolean needToken) {
        String key = needToken ? mToken.substring(0, 4) + mGameSecret.substring(0, 4) : mGameSecret.substring(0, 8);
        // Only the body's "data" string is decrypted. JSON.parse accepts an object, an array or a
        // scalar, and the result is wrapped with code 200, so any other fields of the response are
        // dropped.
        String decResult = MD5Util.decrypt(key, json.getData().getString("data"));
        JSONObject jb = new JSONObject();
        jb.put("code", 200);
        jb.put("data", JSON.parse(decResult));
        LogUtils.d(jb.toString());
        return jb;
    }

    /**
     * 支付订单
     *
     * @param channel
     * @param goodsid
     * @param netCallBack
     */
    public static void channelPayOrder(int channel, String goodsid, NetCallBack netCallBack) {
        // Same request as the bridge variant, but the result goes only to the callback. When not
        // logged in, the callback gets a fixed message and no LoginStatus is sent.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            if (netCallBack != null) netCallBack.failed("请先登录");
            return;
        }
        List<String> listParams = getParamsList(true, String.valueOf(channel), goodsid);
        JSONObject params = new JSONObject();
        params.put("channel", channel);
        params.put("goodsid", goodsid);
        params.put("userid", mUserId);
        params.put("token", mToken);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, true);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) {
                        netCallBack.success(jsonObject.toJSONString());
                    }
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(json.getData().toJSONString());
                    }

                    LogUtils.e(json.getData().toString());
                }

            }
        });
    }

    /**
     * 获取渠道版本信息
     *
     * @param channel
     */
    public static void channelPayGetAppVersion(String channel) {
        // Delegates with a null callback, so only the bridge gets the result.
        channelPayGetAppVersion(channel,null);
    }

    /**
     * Needs no login, and the response data is not decrypted. Both outcomes forward the raw bean
     * data to the callback and the bridge.
     */
    public static void channelPayGetAppVersion(String channel,final NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("channel", channel);
        List<String> listParams = getParamsList(false, String.valueOf(channel));
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayGetAppVersion, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion", json.getData().toJSONString());
                } else {
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 同步配置
     *
     * @param appVer
     * @param lastModify
     */
    public static void configSync(String appVer, int lastModify) {
        // Delegates with a null callback.
        configSync(appVer, lastModify,null);
    }
    /**
     * The body sends lastModify under "lastVer". The sign covers appVer and lastModify as text,
     * and success is decrypted with the key built from the secret alone.
     */
    public static void configSync(String appVer, int lastModify,final NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("appVer", appVer);
        params.put("lastVer", lastModify);
        List<String> listParams = getParamsList(false, appVer, String.valueOf(lastModify));
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.ConfigSync, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    if (netCallBack != null) {
                        netCallBack.success(jsonObject.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", jsonObject.toString());
                } else {
                    LogUtils.e(json.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", json.getData().toJSONString());
                }

            }
        });
    }

    /**
     * 兑换码消费
     *
     * @param redeemcode
     */
    public static void dedeemConsume(String redeemcode, NetCallBack netCallBack) {
        // Unsigned by user: only redeemcode is in the sign. The bridge message is sent before the
        // callback on both outcomes.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("redeemcode", redeemcode);
        List<String> listParams = getParamsList(false, redeemcode);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.DedeemConsume, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {

                if (json.isSucceed()) {
                    JSONObject jb = getJsonDec(json, false);
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", jb.toString());
                    if (netCallBack != null) netCallBack.success(jb.toJSONString());
                } else {
                    LogUtils.d(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                }
            }
        });
    }

    /**
     * 用户登录
     *
     * @param markid
     * @param type
     * @param name
     * @param icon
     */
    public static void userLogin(String markid, int type, String name, String icon) {
        // Delegates with a null callback.
        userLogin(markid, type, name, icon,null);
    }


    /**
     * 兼容回调
     *
     * @param markid
     * @param type
     * @param name
     * @param icon
     * @param netCallBack
     */
    public static void userLogin(String markid, int type, String name, String icon, NetCallBack netCallBack) {
        // Signs type, markid, name and icon without user data, because the login is not known yet.
        // Any null among these values makes the sort in getParamsList throw.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        List<String> listParams = getParamsList(false, String.valueOf(type), markid, name, icon);
        JSONObject params = new JSONObject();
        params.put("markid", markid);
        params.put("type", type);
        params.put("name", name);
        params.put("icon", icon);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserLogin, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    // The login payload in "data" is plain JSON text, not encrypted, so it is
                    // parsed directly instead of going through getJsonDec.
                    JSONObject data = JSON.parseObject(json.getData().getString("data"));
                    // The new id and token are kept in memory and in SPUtils, so init can restore
                    // them later. Logged-in calls made after this point use them.
                    mUserId = data.getString("userid");
                    mToken = data.getString("tokenid");
                    SPUtils.getInstance().put("USER_ID", mUserId);
                    SPUtils.getInstance().put("TOKEN", mToken);

                    // Set before dataReport below, so the login event already reports an "account"
                    // user.
                    account_type = "account";

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("code", 200);
                    jsonObject.put("data", data);
                    LogUtils.d(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", jsonObject.toString());

                    JSONObject values = new JSONObject();
                    // Sends a "loginin" event with the new user id and empty labels. It runs after
                    // the fields are updated, so the context carries the new user id.
                    ApiManager.dataReport("loginin", mUserId, "登录", values);
                    if (netCallBack != null) netCallBack.success(jsonObject.toJSONString());
                } else {
                    LogUtils.e(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", json.getData().toJSONString());
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 同步用户数据
     *
     * @param archive
     * @param archiveVersion
     */
    public static void userSync(String archive, int archiveVersion) {
        // Delegates with a null callback.
        userSync(archive, archiveVersion,null);
    }


    /**
     * When not logged in, this tells both the bridge (LoginStatus "0") and the callback, then
     * returns. The sign covers archive and archiveVersion plus the user id and token.
     */
    public static void userSync(String archive, int archiveVersion, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            if (netCallBack != null) netCallBack.failed("请先登录");
            return;
        }
        JSONObject params = new JSONObject();
        params.put("archive", archive);
        params.put("archiveVersion", archiveVersion);
        params.put("userid", mUserId);
        params.put("token", mToken);
        List<String> listParams = getParamsList(true, archive, String.valueOf(archiveVersion));
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserSync, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    // Success is decrypted with the token-based key.
                    JSONObject jsonObject = getJsonDec(json, true);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null)
                        netCallBack.success(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", json.getData().toJSONString());
                }

            }
        });
    }

    /**
     * 本地存档的流式上传接口
     *
     * @param archive
     * @param archiveVersion
     */
    @Deprecated
    public static void userSyncStream(String archive, int archiveVersion) {

        // Builds the same sign that getParamsList(true, archive, version) would, but inline, and
        // sets the common fields by hand. The algorithm must stay the same as getParamsList.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        // The timestamp is in seconds and the nonce in milliseconds, taken a moment apart. For
        // example, a clock of 5250 ms gives timestamp 5 and nonce "5250".
        int epochTime = (int) (System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(System.currentTimeMillis());
        List<String> listParams = new ArrayList<>();
        listParams.add(archive);
        listParams.add(String.valueOf(archiveVersion));
        listParams.add(mUserId);
        listParams.add(mToken);
        listParams.add(nonce);
        listParams.add(String.valueOf(epochTime));
        listParams.add(mGameId);
        listParams.add(mGameSecret);
        // The values are sorted in String natural order, so the order they were added in does not
        // change the sign. The server must sort the same way to check it.
        Collections.sort(listParams);
        String sign = MD5Util.getMD5String(MD5Util.listToString(listParams, '&'));
        JSONObject params = new JSONObject();
        params.put("archive", archive);
        params.put("archiveVersion", archiveVersion);
        params.put("userid", mUserId);
        params.put("token", mToken);
        params.put("nonce", nonce);
        params.put("timestamp", epochTime);
        params.put("gameid", mGameId);
        params.put("sign", sign);
        String data = params.toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserSyncStream, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, true);
                    LogUtils.d(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 用户心跳
     */
    public static void userHeartbeat() {
        // Delegates with a null callback.
        userHeartbeat(null);
    }

    /**
     * Only the user id and token are signed (no extra args). The response data is forwarded raw,
     * not decrypted.
     */
    public static void userHeartbeat(NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            if (netCallBack != null) netCallBack.failed("请先登录");
            return;
        }

        JSONObject params = new JSONObject();
        params.put("userid", mUserId);
        params.put("token", mToken);
        List<String> listParams = getParamsList(true);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserHeartbeat, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", json.getData().toString());
                } else {
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toString());
                    LogUtils.d(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 游戏分数上传
     *
     * @param score
     * @param info
     */
    public static void userUploadScore(int score, String info, String rankingid) {
        // Delegates with a null callback.
        userUploadScore(score, info, rankingid,null);
    }

    /**
     * The sign covers the score as text, info and rankingid plus login data. The result is
     * forwarded raw to the callback and the bridge.
     */
    public static void userUploadScore(int score, String info, String rankingid, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            if (netCallBack != null) netCallBack.failed("请先登录");
            return;
        }

        JSONObject params = new JSONObject();
        params.put("score", score);
        params.put("info", info);
        params.put("rankingid", rankingid);
        params.put("userid", mUserId);
        params.put("token", mToken);
        List<String> listParams = getParamsList(true, String.valueOf(score), info, rankingid);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserUploadScore, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    if (netCallBack != null)
                        netCallBack.success(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", json.getData().toJSONString());
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(json.getData().toJSONString());
                    }
                    LogUtils.d(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 获取用户排名
     */
    public static void userGetUserRank(String rankingid) {
        // Delegates with a null callback.
        userGetUserRank(rankingid,null);
    }

    /**
     * A logged-in call whose success payload is decrypted with the token-based key.
     */
    public static void userGetUserRank(String rankingid, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            if (netCallBack != null) netCallBack.failed("请先登录");
            return;
        }

        JSONObject params = new JSONObject();
        params.put("rankingid", rankingid);
        params.put("userid", mUserId);
        params.put("token", mToken);
        List<String> listParams = getParamsList(true, rankingid);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.UserGetUserRank, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, true);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null)
                        netCallBack.success(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank", jsonObject.toString());
                } else {
                    LogUtils.e(json.getData().toString());
                    if (netCallBack != null)
                        netCallBack.failed(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 游戏反馈信息提交
     *
     * @param content
     * @param contact
     * @param doc
     */
    public static void feedbackSubmit(String content, String contact, String doc) {
        // Delegates with a null callback.
        feedbackSubmit(content, contact, doc,null);
    }

    /**
     * Unlike most methods, a missing id or secret does not throw. It sends a "feedbackSubmit"
     * message and returns, and the callback is not called on this path or on the empty-field path
     * below.
     */
    public static void feedbackSubmit(String content, String contact, String doc, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }

        // All three fields must be non-empty or no request is sent.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(contact) || TextUtils.isEmpty(doc)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "用户未填写信息");
            LogUtils.e("反馈信息不完整");
            return;
        }


        JSONObject params = new JSONObject();
        params.put("msg", content);
        params.put("contact", contact);
        params.put("documentinfo", doc);
        params.put("appVer", String.valueOf(PackageUtils.getVersionCode(mActivity)));
        // Brand and model are joined with no space here, while dataReport puts a space between
        // them.
        params.put("device", Build.BRAND + Build.MODEL);
        params.put("countryCode", PackageUtils.getCountryZipCode(mActivity));
        // The user id falls back to the AppsFlyer id when not logged in, and then to "". This
        // keeps the body value and the signed value the same non-null string.
        String user_id = mUserId;
        if (TextUtils.isEmpty(user_id)) {
            user_id = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(user_id)) {
            user_id = "";
        }
        params.put("clientuserid", user_id);

        // Version, device and country are computed again for the sign. They must yield the same
        // strings as the body fields above, or the sign will not match.
        List<String> listParams = getParamsList(false, content, contact, doc,
                String.valueOf(PackageUtils.getVersionCode(mActivity)),
                Build.BRAND + Build.MODEL,
                PackageUtils.getCountryZipCode(mActivity),
                user_id);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.feedback, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    // The result message name "feedBackSubmitComplected" differs from the
                    // "feedbackSubmit" name used by the early returns.
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", json.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.success(json.getData().toString());
                    }
                } else {
                    LogUtils.e(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", json.getData().toJSONString());
                    if (netCallBack != null) {
                        netCallBack.failed(json.getData().toJSONString());
                    }
                }

            }
        });
    }

    /**
     * 反馈信息添加
     *
     * @param content
     */
    public static void feedbackAddExtraData(String content, NetCallBack netCallBack) {
        // A missing init is reported under the "feedbackSubmit" message name and does not throw.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }

        // content must be the text of a JSON object. It is re-serialized once here, so the body
        // and the sign carry exactly the same text.
        JSONObject jsonObject = JSON.parseObject(content);

        JSONObject params = new JSONObject();
        params.put("content", jsonObject.toJSONString());
        // Same fallback as feedbackSubmit: logged-in id, then AppsFlyer id, then "".
        String user_id = mUserId;
        if (TextUtils.isEmpty(user_id)) {
            user_id = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(user_id)) {
            user_id = "";
        }
        params.put("clientuserid", user_id);
        List<String> listParams = getParamsList(false, jsonObject.toJSONString(), user_id);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.FeedbackAddExtraData, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                // The result goes only to the callback; this method sends no bridge message.
                if (json.isSucceed()) {
                    if (netCallBack != null) {
                        netCallBack.success(json.getData().toString());
                    }
                } else {
                    LogUtils.e(json.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(json.getData().toJSONString());
                    }
                }

            }
        });
    }


    /**
     * 获取活动列表
     *
     * @param channel
     * @param lang
     */
    public static void getActivitiesWithChannel(String channel, String lang) {
        // Delegates with a null callback.
        getActivitiesWithChannel(channel, lang, null);
    }

    /**
     * 获取活动列表
     *
     * @param channel
     * @param lang
     * @param netCallBack
     */
    public static void getActivitiesWithChannel(String channel, String lang, NetCallBack netCallBack) {
        // The language goes in the body as "language". Success is decrypted with the key built
        // from the secret alone.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("channel", channel);
        params.put("language", lang);
        List<String> listParams = getParamsList(false, channel, lang);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.getActivitiesWithChannel, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) netCallBack.success(jsonObject.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 游戏公告
     *
     * @param channel         获取当前渠道
     * @param currVersionName 当前版本号
     * @param lang            获取当前语言
     */
    public static void gameAnoncementsWithChannel(String channel, String currVersionName, String lang) {
        // Delegates with a null callback.
        gameAnoncementsWithChannel(channel, currVersionName, lang,null);
    }

    public static void gameAnoncementsWithChannel(String channel,
                                                  String currVersionName,
                                                  String lang,
                                                  NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        JSONObject params = new JSONObject();
        params.put("channel", channel);
        params.put("language", lang);
        params.put("version", currVersionName);
        // The order of the sign arguments differs from the body, which does not matter because
        // getParamsList sorts them.
        List<String> listParams = getParamsList(false, channel, currVersionName, lang);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.gameAnoncementsWithChannel, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) netCallBack.success(jsonObject.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 兑换码下发消费
     *
     * @param redeemcode
     * @param channel
     */
    public static void redeemConsume(String redeemcode, String channel) {
        // Delegates with a null callback.
        redeemConsume(redeemcode, channel,null);
    }

    /**
     * A channel-bound redeem that needs no login. Success is decrypted with the key built from the
     * secret alone.
     */
    public static void redeemConsume(String redeemcode, String channel, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("channel", channel);
        params.put("redeemcode", redeemcode);
        List<String> listParams = getParamsList(false, channel, redeemcode);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.RedeemConsume, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) netCallBack.success(jsonObject.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * @param redeemcode
     * @param channel
     * @param clientid
     */
    public static void redeemUserConsume(String redeemcode, String channel, String clientid) {
        // Delegates with a null callback.
        redeemUserConsume(redeemcode, channel, clientid,null);
    }

    /**
     * Like redeemConsume, with clientid added to both the body and the signed values.
     */
    public static void redeemUserConsume(String redeemcode, String channel, String clientid, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        JSONObject params = new JSONObject();
        params.put("clientid", clientid);
        params.put("channel", channel);
        params.put("redeemcode", redeemcode);
        List<String> listParams = getParamsList(false, channel, clientid, redeemcode);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.RedeemUserConsume, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) netCallBack.success(jsonObject.toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 游戏内谷歌支付二次校验
     *
     * @param paytoken
     * @param gp_order
     * @param abandon
     */
    public static void googleValidate(String paytoken, String gp_order, String abandon, String price, int type, String actId) {
        // Posts to the GoogleValidate path and reports only to the bridge. Only actId is defaulted
        // to "". Other null arguments go into the body as null and make the sign sort throw.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        if (actId == null) actId = "";

        JSONObject params = new JSONObject();
        params.put("paytoken", paytoken);
        params.put("gporderid", gp_order);
        params.put("packagename", mActivity.getPackageName());
        // The sku sent is the argument named abandon.
        params.put("sku", abandon);
        params.put("price", price);
        params.put("skutype", type);
        params.put("actid", actId);
        List<String> listParams = getParamsList(false, paytoken, gp_order, mActivity.getPackageName(),
                abandon, price, String.valueOf(type), actId);
        String data = getParamsJsonObject(params, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.GoogleValidate, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 检查一些参数是否正确
     *
     * @param facebook_app_id
     * @param admob_app_id
     * @param other_app_id
     */
    public static void CheckParameter(String facebook_app_id, String admob_app_id, String other_app_id, String ttadId) {
        // Sends the app ids given by the caller, plus two ids read from manifest meta-data, to a
        // fixed absolute URL with no sign. The response is only logged.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        String google_game_id = "";
        String admobId = "";
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(),
                            PackageManager.GET_META_DATA);
            // If the package lookup fails, both ids stay "".
            google_game_id = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
            admobId = appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String package_name = PackageUtils.getAppProcessName(mActivity);

        JSONObject params = new JSONObject();
        params.put("Gameid", mGameId);
        params.put("package_name", package_name);
        params.put("fb_id", facebook_app_id);
        params.put("admob_id", admobId);
        params.put("google_game_id", google_game_id);
        // The argument named admob_app_id goes under "ad_ids", while "admob_id" carries the
        // manifest value read above.
        params.put("ad_ids", admob_app_id);
        params.put("umeng_id", other_app_id);
        params.put("pangleId", ttadId);
        params.put("sdk_version", "2.7.0");
        String data = params.toJSONString();
        post("https://cms.gamesdk.example/api/CheckParameter", data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                LogUtils.d(json.getData().toString());
            }
        });


    }


    /**
     * 获取服务状态
     */
    public static void Serverinfo() {
        // Delegates with a null callback.
        Serverinfo(null);
    }

    public static void Serverinfo(NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");

        // No arguments: the sign covers only the nonce, timestamp, game id and secret, and the
        // body carries only the common fields.
        List<String> listParams = getParamsList(false);
        String data = getParamsJsonObject(new JSONObject(), listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.Serverinfo, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    if (netCallBack != null) netCallBack.success(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", jsonObject.toString());
                } else {
                    LogUtils.d(json.getData().toString());
                    if (netCallBack != null) netCallBack.failed(json.getData().toJSONString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * 游戏内谷歌支付二次校验
     *
     * @param paytoken
     * @param gp_order
     * @param abandon
     * @param type
     * @param netCallBack
     */
    public static void googleValidate(String paytoken, String gp_order, String abandon, int type, String actId, NetCallBack netCallBack) {
        // Every string argument is turned to "" when null or empty, so the body and the sign
        // always agree. The callback must be non-null because both outcomes call it directly.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");
        paytoken = TextUtils.isEmpty(paytoken) ? "" : paytoken;
        gp_order = TextUtils.isEmpty(gp_order) ? "" : gp_order;

        abandon = TextUtils.isEmpty(abandon) ? "" : abandon;
        actId = TextUtils.isEmpty(actId) ? "" : actId;
        JSONObject params = new JSONObject();
        params.put("paytoken", paytoken);
        params.put("gporderid", gp_order);
        params.put("packagename", mActivity.getPackageName());
        params.put("sku", abandon);
        params.put("actid", actId);

        // Same fallback as the feedback calls: logged-in id, then AppsFlyer id, then "". The value
        // is both sent and signed.
        String user_id = mUserId;
        if (TextUtils.isEmpty(user_id)) {
            user_id = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }

        user_id = TextUtils.isEmpty(user_id) ? "" : user_id;
        params.put("clientuserid", user_id);

        params.put("skutype", type);
        List<String> listParams = getParamsList(false, paytoken, gp_order, mActivity.getPackageName(), abandon, user_id, String.valueOf(type), actId);
        String data = getParamsJsonObject(params, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserGoogleValidate, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    // Passes only the decrypted payload, turned back into JSON text, to the
                    // callback. ReUpPurchaseData reads its uploadstate and orderstate.
                    String jsonResult = jsonObject.getString("data");
                    netCallBack.success(jsonResult);
                } else {
                    LogUtils.e(json.getData().toString());
                    netCallBack.failed(json.getData().toJSONString());
                }

            }
        });
    }


    /**
     * Converts the labels to text, which the String overload parses again.
     */
    public static void dataReport(String event_key, String event_value, String event_value_remark, JSONObject labels) {
        dataReport(event_key, event_value, event_value_remark, labels.toString());
    }

    /**
     * Sends one analytics event with a device context to the log root. The request is not signed
     * or encrypted, and the result is only logged. labels must be JSON object text. init must have
     * run, since this throws on a missing id or secret.
     */
    public static void dataReport(String event_key, String event_value, String event_value_remark, String labels) {

        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret))
            throw new NullPointerException("初始化参数有空");


        JSONObject params = new JSONObject();

        JSONObject obj = new JSONObject();
        obj.put("event_key", event_key);
        obj.put("event_value", event_value);
        obj.put("event_value_remark", event_value_remark);

        JSONObject labelsObj = JSON.parseObject(labels);
        obj.put("labels", labelsObj);
        // The events field is an array, but each call puts exactly one event in it.
        JSONArray events = new JSONArray();
        events.add(obj);

        JSONObject context = new JSONObject();
        context.put("device_id", PhoneUtils.getANDROID(mActivity));
        context.put("region", PhoneUtils.getCountry(mActivity));
        context.put("access", PhoneUtils.getNetworkState(mActivity));
        context.put("os_version", Build.VERSION.RELEASE);
        context.put("device_model", Build.BRAND + " " + Build.MODEL);
        context.put("resolution", PhoneUtils.getResolution(mActivity));
        context.put("timezone", PhoneUtils.getTimeZone());
        context.put("timezone_name", TimeZone.getDefault().getID());
        context.put("carrier", PhoneUtils.getSimOperatorByMnc());
        context.put("sdk_version", "2.7.0");
        context.put("display_name", PackageUtils.getAppName(mActivity));
        context.put("sdk_type", "lg_sdk");
        context.put("mac_path", PhoneUtils.getMacFromHardware(mActivity));
        context.put("channel", mChannel);
        context.put("account_type", account_type);
        context.put("language", PhoneUtils.getLanguage(mActivity));
        context.put("os", "Android");
        context.put("openud_id", "");
        context.put("package", PackageUtils.getAppProcessName(mActivity));
        context.put("app_version", PackageUtils.getVersionName(mActivity));
        context.put("imei", "");
        // Empty while the background ad id lookup from initAdid is still running or has failed.
        context.put("google_ad_id", adid);
        context.put("af_id", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
        context.put("android_id", PhoneUtils.getANDROID(mActivity));
        // Null or empty before any login; userLogin calls this only after setting the new id.
        context.put("user_id", mUserId);
        context.put("game_id", mGameId);


        params.put("events", events);
        params.put("context", context);
        params.put("magic_tag", "app_log");


        // Attribution data from StatisticsManager is attached as an object, or an empty object
        // when none has arrived.
        JSONObject af_data = TextUtils.isEmpty(StatisticsManager.conversionData) ? new JSONObject() : JSON.parseObject(StatisticsManager.conversionData);
        params.put("af_data", af_data);
        String data = params.toJSONString();


        post(dataReport_root + UrlConfig.datareport, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                LogUtils.d(json.getData().toString());
            }
        });

    }


    /**
     * 游戏关键信息上传
     *
     * @param jsonData
     */
    public static void gameInfoUpload(String jsonData) {
        // Checks only the game id, not the secret, before the login check. A missing login sends
        // LoginStatus "0" and returns.
        if (TextUtils.isEmpty(mGameId))
            throw new NullPointerException("初始化参数有空");

        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        Map<String, String> maps = null;

        // A null or empty jsonData leaves maps null, so infodata is sent and signed as "".
        if (!TextUtils.isEmpty(jsonData)) {

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // The JSON must be an object whose values Gson can read as strings.
            maps = gson.fromJson(jsonData, type);

        }

        StringBuffer sb = new StringBuffer();
        if (maps != null && maps.size() > 0) {

            Set<Map.Entry<String, String>> entries = maps.entrySet();

            // Writes pairs as key=value joined by '&', in the map's iteration order. For example,
            // {"lv":"3","gold":"20"} gives "lv=3&gold=20".
            for (Map.Entry<String, String> entry : entries) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                sb.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
            // Removes the trailing '&'. This runs only when at least one entry was appended, so
            // the buffer is not empty.
            sb.deleteCharAt(sb.length() - 1);
        }


        JSONObject params = new JSONObject();
        params.put("infodata", sb.toString());
        params.put("userid", mUserId);
        params.put("token", mToken);
        // A logged-in sign over the infodata string. Success is still decrypted with the key built
        // from the secret alone (needToken false).
        List<String> listParams = getParamsList(true, sb.toString());
        String data = getParamsJsonObject(params, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.GamekeyinfoUpload, data, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean json) {
                if (json.isSucceed()) {
                    JSONObject jsonObject = getJsonDec(json, false);
                    LogUtils.d(jsonObject.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload", jsonObject.toString());
                } else {
                    LogUtils.e(json.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload", json.getData().toJSONString());
                }

            }
        });

    }


    /**
     * 生成参数列表
     *
     * @param isLogin
     * @param args
     * @return
     */
    public static List<String> getParamsList(boolean isLogin, String... args) {
        // Returns [nonce, timestamp, sign] in this order, which getParamsJsonObject reads by
        // index. The sign is an MD5 over the args, the user id and token when isLogin is true, the
        // nonce, the timestamp, the game id and the secret, sorted and joined by listToString with
        // '&'. For example, args "b","a" with nonce "5250", timestamp "5", game id "g1" and secret
        // "s9" sort to 5, 5250, a, b, g1, s9.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        String nonce = String.valueOf(System.currentTimeMillis());
        // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size and
        // cannot take the added values.
        List<String> listParams = new ArrayList<>(Arrays.asList(args));
        if (isLogin) {
            listParams.add(mUserId);
            listParams.add(mToken);
        }
        listParams.add(nonce);
        listParams.add(String.valueOf(timestamp));
        listParams.add(mGameId);
        listParams.add(mGameSecret);
        // Natural String order puts a null element into compareTo, so a null arg, or a null user
        // id or token when isLogin is true, throws NullPointerException here.
        Collections.sort(listParams);
        String sign = MD5Util.getMD5String(MD5Util.listToString(listParams, '&'));
        // The secret goes into the hash but is never returned, so it never reaches a request body.
        List<String> list = new ArrayList<>();
        list.add(nonce);
        list.add(String.valueOf(timestamp));
        list.add(sign);

        return list;
    }

    /**
     * 设置通用参数
     *
     * @param params
     * @param list
     * @return
     */
    public static JSONObject getParamsJsonObject(JSONObject params, List<String> list) {
        // Adds the four common fields to the given object and returns that same object. A null
        // object is replaced by a new one first.
        if (params == null) {
            params = new JSONObject();
        }

        params.put("nonce", list.get(0));
        // The timestamp is parsed back to an Integer so the JSON carries a number, while the sign
        // used its text form.
        params.put("timestamp", Integer.valueOf(list.get(1)));
        params.put("gameid", mGameId);
        params.put("sign", list.get(2));
        return params;
    }


}
