/*
 * Holds the API host in URL_ROOT and the endpoint paths as public static Strings. Every path
 * begins with a slash and URL_ROOT has no trailing slash, so joining the root and a path gives
 * exactly one slash between them. The paths carry no host of their own.
 */
package com.solnevik.api.config;

/**
 * 网络地址类
 */
public class UrlConfig {

    /**
     * Not final, like every field in this class, so the host or any path can be reassigned at run
     * time.
     */
    public static String URL_ROOT = "https://gameapi.game-studio.example";
    public static String UserLogin = "/api/User/Login";
    public static String Serverinfo = "/api/Config/Serverinfo";
    public static String RedeemUserConsume = "/api/Redeem/UserConsume";//获取元宝兑换码
    public static String RedeemConsume = "/api/Redeem/Consume";//兑换
    public static String UserSync = "/api/User/Sync";//获取用户信息
    public static String UserOrder = "/api/User/Order";//生成订单
    public static String UserGoogleValidate = "/api/OverseaPay/UserGoogleValidate";
    public static String GoogleValidate = "/api/OverseaPay/GoogleValidate";
    public static String FeedbackAddExtraData = "/api/Feedback/AddExtraData";

    //接口
    public static String UserHeartbeat = "/api/User/Heartbeat";
    public static String feedback = "/api/Feedback/Submit";
    public static String ConfigSync = "/api/Config/Sync";
    public static String ChannelpayOrder = "/api/Channelpay/Order";
    public static String ChannelpayGetAppVersion = "/api/Channelpay/GetAppVersion";
    public static String UserResumepurchase = "/api/User/Resumepurchase";
    public static String datareport = "/api/app/sourcedata/datareport";
    public static String getActivitiesWithChannel = "/api/Activity/GetActivitiesWithChannel";
    public static String gameAnoncementsWithChannel = "/api/Anoncement/GameAnoncementsWithChannel";
    public static String UserQueryOrder = "/api/User/QueryOrder";
    public static String UserConsume = "/api/User/Consume";
    public static String DedeemConsume = "/api/Dedeem/Consume";
    public static String UserUploadScore = "/api/User/UploadScore";
    public static String UserLeaderboard = "/api/User/Leaderboard";

    public static String GamekeyinfoUpload = "/api/Gamekeyinfo/Upload";

    public static String UserGetUserRank = "/api/User/GetUserRank";

    public static String UserSyncStream = "/api/User/SyncStream";


}
