/*
 * Static entry point that a game calls to set up ads, statistics, the game API and Google Play
 * Games sign-in, and to open web pages in WebViewActivity. initUnityAdSdk, or initAndroidSdk,
 * which turns an ads bean into JSON and forwards it, runs first with a non-null activity. It wires
 * up ApiManager, starts statistics and ads, and tries a silent Play Games sign-in whose result
 * goes to LoginUtils. initApi stores the game id and secret in static fields, which
 * showFeedBackHtml and showGameRecommend check before opening their pages, and applies server
 * config. All state is static, so a second init overwrites the first.
 */
package com.solnevik.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.code.utils.SignCheckUtil;
import com.code.youloft.Constants;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.gson.Gson;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.StatisticsManager;
import com.solnevik.webview.WebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolneVikSdk {

    /**
     * Holds the unityParam given to initUnityAdSdk; initAndroidSdk passes an empty string here.
     */
    public static String PUBLIC_KEY;
    private static String FEEDBACK = "https://overseas-api.example/api/Feedback/Submit";
    /**
     * Set by initApi together with mGameSecret; showFeedBackHtml and showGameRecommend log and
     * return while either is empty.
     */
    private static String mGameId;
    private static String mGameSecret;
    /**
     * Activity kept from initUnityAdSdk for the Play Games clients and the manifest lookup; each
     * init call replaces it.
     */
    private static Activity mActivity;
    private static final String TAG = "SolneVikSdk";


    /**
     * Runs startup in a fixed order: ApiManager context, statistics, ads, the parameter check,
     * resending of pending purchase data, then Play Games sign-in. With a null activity it logs
     * and returns before any of these steps.
     */
    public static void initUnityAdSdk(Activity mUnityPlayerActivity, String jsonAds
            , String faceBookStatisticsId, String app_flyers_id, String umengId, String umengChannel
    ,String unityParam,String pangleId) {
        if (mUnityPlayerActivity == null) {
            LogUtils.e(TAG,"activity不能为空，初始化失败！！！");
            return;
        }
        // Set before any of the ApiManager calls further down in this method run.
        ApiManager.setContext(mUnityPlayerActivity);//设置context
        PUBLIC_KEY = unityParam;
        mActivity = mUnityPlayerActivity;
        //初始化统计
        initStatistics(mUnityPlayerActivity.getApplication(), faceBookStatisticsId, app_flyers_id, umengId, umengChannel);
        //初始化广告
        if (TextUtils.isEmpty(jsonAds)) {
            // An empty ad JSON skips only the ad setup; the parameter check, the data resend and
            // sign-in still run.
            LogUtils.e("没有配置广告id");
        } else {
            initAd(mUnityPlayerActivity, jsonAds,pangleId);
        }

        //检查参数
        ApiManager.CheckParameter(faceBookStatisticsId,jsonAds,umengId,pangleId);

        //补发数据
        ApiManager.ReUpPurchaseData();

        //检测登录情况。自动登录。
        //初始化SDK
        PlayGamesSdk.initialize(mUnityPlayerActivity);
        //getGamesSignInClient
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);
        // Reads the Play Games APP_ID from the manifest meta-data. A NameNotFoundException leaves
        // it empty, and sign-in is then skipped, as it is when the value is missing or equals the
        // literal checked below.
        String gameId = "";
        try {
            gameId = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.games.APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(gameId)){
            return;
        }else if(TextUtils.equals("谷歌游戏id",gameId)){
            return;
        }

        //登录获取信息
        gamesSignInClient.signIn()
                .addOnCompleteListener(
                        task -> {
                            // Counts as signed in only if the task succeeded and its result
                            // reports authenticated; a successful but unauthenticated task goes to
                            // the failure branch, with the result's text as the reason.
                            boolean isAuthenticated =
                                    (task.isSuccessful() && task.getResult().isAuthenticated());
                            if (isAuthenticated) {
                                //getGames
                                PlayGames.getPlayersClient(mActivity).getCurrentPlayer()
                                        .addOnCompleteListener(task1 -> {
                                            // When the current player can't be fetched, the error
                                            // goes to LoginUtils with login type 2 and no success
                                            // is reported.
                                            if (!task1.isSuccessful()) {
                                                LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录"+task1.getException(),2);
                                                return;
                                            }
                                            LogUtils.e(task1.getResult().getCurrentPlayerInfo()+"");

                                            // Builds the user object with id, name and picture. A
                                            // JSONException is only printed, so a partly filled
                                            // object can still be reported as a success.
                                            JSONObject userInfo = new JSONObject();
                                            try {
                                                userInfo.put("id",task1.getResult().getPlayerId());
                                                userInfo.put("name",task1.getResult().getDisplayName());
                                                userInfo.put("picture",task1.getResult().getIconImageUri());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            //登录成功则通知游戏方,2为google游戏登录
                                            LoginUtils.getLoginSuccess(userInfo,2);

                                            LogUtils.e(userInfo.toString());

                                        });
                            } else {
                                //登录失败则通知游戏方
                                String reason = task.isSuccessful() ? task.getResult().toString() : String.valueOf(task.getException());
                                LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录"+reason,2);
                            }
                        });

    }

    /**
     * Serializes the bean with Gson and delegates, passing an empty unityParam so PUBLIC_KEY ends
     * up empty. Gson turns a null bean into the text "null", which is not empty, so ad setup is
     * still attempted.
     */
    public static void initAndroidSdk(Activity mUnityPlayerActivity, FireBaseConfigAdsBean jsonAds
            , String faceBookStatisticsId, String app_flyers_id, String umengId, String umengChannel,String pangleId) {
        initUnityAdSdk(mUnityPlayerActivity, new Gson().toJson(jsonAds),
                faceBookStatisticsId, app_flyers_id, umengId, umengChannel,""
                ,pangleId);
    }


    /**
     * Switches the shared debug flag and LogUtils output on or off together.
     */
    public static void setDebug(boolean logBack) {
        Constants.isDebug = logBack;
        LogUtils.setLogEnable(logBack);
    }

    /**
     * 初始化统计
     */
    private static void initStatistics(Application application, String faceBookStatisticsId,
                                       String app_flyers_id, String umengId, String umengChannel) {
        StatisticsManager.initStatistics(application, faceBookStatisticsId, app_flyers_id, umengId, umengChannel);
    }

    /**
     * 初始化广告
     *
     * @param mJsonAds 广告的json
     */
    private static void initAd(Activity mUnityPlayerActivity, String mJsonAds,String pangleId) {
        // Finds the ad manager by class name at run time, gets its singleton through getInstance,
        // and calls initUnityAdSdk(Activity, String, String) on it. If the class or the method is
        // absent, or the call throws, the stack trace is printed and startup carries on without
        // ads.
        try {
            Class<?> managerClass = Class.forName("com.solnevik.advert.SolneVikAdManager");
            Method getInstance = managerClass.getMethod("getInstance");
            // getInstance is static, so invoke ignores the receiver passed to it.
            Object newInstance = getInstance.invoke(managerClass);
            Method initUnityAdSdk = managerClass.getMethod("initUnityAdSdk", Activity.class, String.class,String.class);
            initUnityAdSdk.invoke(newInstance, mUnityPlayerActivity, mJsonAds,pangleId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the credentials, initializes ApiManager with its last argument set to false, and
     * requests server config. Only a successful response is acted on; the failure callback does
     * nothing.
     */
    public static void initApi(String gameId, String gameSecret, Activity activity) {
        mGameId = gameId;
        mGameSecret = gameSecret;
        ApiManager.init(activity, gameId, gameSecret, false);

        ApiManager.configSync("0", 0, new NetCallBack() {
            @Override
            public void success(String body) {
                // Parses the body in layers: the top object, its data field read as a JSON string,
                // then that object's Map field read as a string map. For example, a Map holding
                // adrevenuekey "0.5" sets Constants.adrevenue to 0.5.
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(body);
                com.alibaba.fastjson.JSONObject datajson =  JSON.parseObject(json.getString("data"));

                Map<String, String> map = JSON.parseObject(datajson.getString("Map"), Map.class);
                String adrevenueKey = map.get("adrevenuekey");

                // The signature entry is a comma-separated list; for example "A,B" splits into two
                // entries, which go to SignCheckUtil in SHA1 mode before check() is called.
                String _youloftsign = map.get("_youloftsign");
                if(_youloftsign != null && !_youloftsign.isEmpty()){
                    String[] _ytsign = _youloftsign.split(",");
                    if(_ytsign != null && _ytsign.length > 0){
                        SignCheckUtil mSignCheckUtil = new SignCheckUtil(activity,"SHA1");
                        List<String> YTCheckInfoCer =  Arrays.asList(_ytsign);
                        mSignCheckUtil.setSha1RealCer(YTCheckInfoCer);
                        mSignCheckUtil.check();
                    }
                }

                // A value that is not a number is printed and leaves Constants.adrevenue as it
                // was.
                if (adrevenueKey != null && !TextUtils.isEmpty(adrevenueKey)) {
                    try {
                        Constants.adrevenue = Double.valueOf(adrevenueKey);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failed(String errorStr) {

            }
        });
    }

    /**
     * Unlike showFeedBackHtml, this path has no check that initApi or login has happened.
     */
    public static void feedback(String msg, String contact, String documentInfo) {
        ApiManager.feedbackSubmit(msg, contact, documentInfo);
    }

    /**
     * Opens the forum page in WebViewActivity and sends the user id only as its MD5 hash.
     */
    public static void showbbs(Activity activity, String game_id, String userId) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("Url", "https://bbs.game-studio.example/bbs/#/?game_id=" + game_id + "&userid=" + MD5Util.getMD5String(userId));
        activity.startActivity(intent);
    }

    /**
     * Opens the feedback page only once initApi has set the game id and secret and ApiManager
     * holds a user id; otherwise it logs and returns. The page URL carries the game id, the user
     * id, the app version name and device=Android.
     */
    public static void showFeedBackHtml(Activity activity, String orderid) {
        if(TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)){
            LogUtils.e(TAG,"未初始化API");
            return;
        }

        if(TextUtils.isEmpty(ApiManager.mUserId)){
            LogUtils.e(TAG,"用户未登录");
            return;
        }


        Intent intent = new Intent(activity, WebViewActivity.class);
        String url = "https://gameapi.game-studio.example/pages/feedbackserve/feedbackserve.html" + "?gameid=" + mGameId + "&clientuserid=" + ApiManager.mUserId + "&appver=" + PackageUtils.getVersionName(activity)+ "&device=Android";
        intent.putExtra("Url",url);
        activity.startActivity(intent);

        // With an order id such as A1, extra data {"orderid":"A1"} is attached to the feedback
        // with no callback, after the page has already been started.
        if(!TextUtils.isEmpty(orderid)){
            ApiManager.feedbackAddExtraData(JSON.toJSONString(Collections.singletonMap("orderid", orderid)),null);
        }
    }

    /**
     * Same forum page as showbbs, but keyed by the email as given instead of a hashed user id.
     */
    public static void showbbsEmail(Activity activity, String game_id, String mEmail) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("Url", "https://bbs.game-studio.example/bbs/#/?game_id=" + game_id + "&email=" +mEmail );
        activity.startActivity(intent);
    }

    /**
     * Requires initApi first; opens the game recommendation page for the stored game id.
     */
    public static void showGameRecommend(Activity activity) {
        if(TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)){
            LogUtils.e(TAG,"未初始化API");
            return;
        }

        Intent intent = new Intent(activity, WebViewActivity.class);
        String url = "https://overseas-api.example/GameRecom/index" + "?gameid=" + mGameId;
        intent.putExtra("Url",url);
        activity.startActivity(intent);
    }
}
