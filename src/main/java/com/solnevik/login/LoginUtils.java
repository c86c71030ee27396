/*
 * Drives Facebook and Google sign-in, Facebook media uploads and the Facebook friend finder, and
 * reports outcomes as strings through UnityPlayerBridge.sendMsg to the "PottingMobile" receiver.
 * Login flows start from a hosting activity, which must forward its onActivityResult to
 * getCallbackManager() for Facebook or to getGoogleSignInCallback for Google. Both login paths end
 * in getLoginSuccess or getLoginError, which also notify a static LoginCallBack when one is set.
 * Those two use the type codes 0 Facebook, 1 Google and 2 loginGame to choose the message name.
 * Upload and friend-finder results go out as plain strings instead.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solnevik.callbcak.LoginCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * facebook/google登录工具类
 */
public class LoginUtils {


    /**
     * Request code for the Google sign-in intent. getGoogleSignInCallback ignores any result whose
     * request code differs.
     */
    public static final int GOOGLE_SIGN_IN_CODE = 900541;

    private static final String TAG = "LoginUtils";
    /**
     * One shared manager for the process. Facebook login and friend-finder callbacks are
     * registered on it, and results only reach them when an activity passes onActivityResult into
     * getCallbackManager().
     */
    private static CallbackManager callbackManager;
    /**
     * Optional listener told of each getLoginSuccess and getLoginError call in addition to the
     * bridge message. While it is null, only the bridge message goes out.
     */
    private static LoginCallBack mLoginCallBack;

    /**
     * 设置登录回调
     */
    public static void setLoginCallBack(LoginCallBack callBack){
        mLoginCallBack=callBack;
    }


    /**
     * Creates the manager on first use, so callers and loginToFacebook end up on the same instance
     * whichever runs first.
     */
    public static CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    /**
     * 上传图片到facebook
     */
    public static void uploadPhoto(final Activity activity,String path) {
        File file=new File(path);
        Uri uri=null;
        // From API 24 a content Uri is built through FileProvider. Earlier versions take a plain
        // file Uri.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            // The authority is the app process name plus ".provider". It must match a declared
            // FileProvider, and the file must lie under one of its configured paths, or
            // getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(activity,
                    PackageUtils.getAppProcessName(activity)+".provider", file);
        }else {
            uri = Uri.fromFile(file);
        }
        uploadPhoto(activity,uri);
    }

    /**
     * 上传视频到facebook
     */
    public static void uploadVideo(final Activity activity, String path) {
        File file=new File(path);
        Uri uri=null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            uri = FileProvider.getUriForFile(activity,
                    PackageUtils.getAppProcessName(activity)+".provider", file);
        }else {
            uri = Uri.fromFile(file);
        }
        uploadVideo(activity,uri);

    }


    /**
     * 上传图片到facebook
     */
    public static void uploadPhoto(final Activity activity,
                                   Uri uri) {
        try {
            GamingImageUploader uploader = new GamingImageUploader(activity);
            // A MediaUploadCallback built with is_video false reads the media id from the "id"
            // field. A FileNotFoundException here is only logged, so no facebookUploadComplete
            // message follows in that case.
            uploader.uploadToMediaLibrary("My Test Image",
                    uri, true, new MediaUploadCallback(activity, false));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
        }
    }



    /**
     * 上传视频到facebook，并在界面上显示上传进度条
     */
    public static void uploadVideo(final Activity activity,
                                   Uri uri) {
        GamingVideoUploader uploader=new GamingVideoUploader(activity);
        // The bar is inflated without a parent and added to the activity's content view so
        // VideoUploadCallback can move it as the upload proceeds. That callback hides it at
        // completion rather than removing it.
        ProgressBar progressBar=(ProgressBar)activity.getLayoutInflater().inflate(R.layout.solnevik_progressbar,null);
        ViewGroup content=activity.getWindow().getDecorView().findViewById(android.R.id.content);
        content.addView(progressBar);
        try {
            uploader.uploadToMediaLibrary("My Test Video",
                   uri, new VideoUploadCallback(activity, progressBar));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
            // When the file can't be opened, no progress will arrive, so the bar is taken out here
            // and the exception text is sent as the upload result.
            content.removeView(progressBar);
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "facebookUploadComplete",
                    e.toString());
        }

    }

    public static void openFriendFinderDeepLink(Activity context) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        // Runs only with a current access token whose graph domain is "gaming". Otherwise the
        // method returns without showing anything or sending a message.
        if (currentToken != null
                && currentToken.getGraphDomain().equals("gaming")) {
            FriendFinderDialog friendFinderDialog = new FriendFinderDialog(
                    context);
            // Registered on the shared manager, so the dialog result arrives only if the hosting
            // activity forwards onActivityResult to getCallbackManager().
            friendFinderDialog.registerCallback(getCallbackManager(),
                    new FacebookCallback<FriendFinderDialog.Result>() {
                        @Override
                        public void onSuccess(FriendFinderDialog.Result result) {
                            LogUtils.e("Player Finder Dialog closed");
                            // Values sent to facebookFriendFinderResult are "0" when the dialog
                            // closes normally, "1" on cancel, and the error text on failure.
                            UnityPlayerBridge.sendMsg(
                                    "PottingMobile",
                                    "facebookFriendFinderResult",
                                    "0");

                        }

                        @Override
                        public void onCancel() {
                            UnityPlayerBridge.sendMsg(
                                    "PottingMobile",
                                    "facebookFriendFinderResult",
                                    "1");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            LogUtils.e("GamingServicesFBCallback",
                                    error.toString());
                            UnityPlayerBridge.sendMsg(
                                    "PottingMobile",
                                    "facebookFriendFinderResult",
                                    error.toString());
                        }
                    });
            friendFinderDialog.show();
        }
    }

    public static void loginOutToFacebook(){
        LoginManager.getInstance().logOut();
    }

    /**
     * 使用Facebook账号登录
     */
    public static void loginToFacebook(final Activity activity) {
        // Uses the same lazy creation as getCallbackManager, so the callback below lands on the
        // instance that FacebookLoginActivity and LoginActivity feed results into.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        // LoginManager is a singleton, so this callback is registered anew on each login. It is
        // bound to the activity passed in this time, which each handler finishes after reporting.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // A success without an access token is reported as a Facebook failure
                        // (type 0) instead of being queried.
                        if (loginResult == null
                                || loginResult.getAccessToken() == null) {
                            getLoginError("Facebook用户信息获取失败,"
                                    + "loginResult is null", 0);
                        } else {
                            // Asks the Graph API for the logged-in user's own profile. The answer
                            // arrives asynchronously in onCompleted, after onSuccess has already
                            // returned.
                            GraphRequest request = GraphRequest
                                    .newMeRequest(
                                            loginResult.getAccessToken(),
                                            new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(
                                                        JSONObject object,
                                                        GraphResponse response) {
                                                    if (object == null || response.getError() != null) {
                                                        getLoginError("Facebook用户信息获取失败"
                                                                + response.getError(), 0);
                                                    } else {
                                                        getLoginSuccess(object, 0);
                                                    }
                                                    // Finishes the hosting activity on both outcomes, so
                                                    // it closes only once the profile request has
                                                    // answered.
                                                    activity.finish();

                                                }

                                            });
                            Bundle parameters = new Bundle();
                            // Only these fields are requested, and "token" is not among them.
                            // getLoginSuccess therefore fills Token through optString, which gives
                            // an empty string when the key is absent.
                            parameters.putString("fields",
                                    "id,name,email,picture");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                    }

                    @Override
                    public void onCancel() {
                        LogUtils.d("FacebookLogin", "取消登陆");
                        // Cancelling is reported through the same error path, with Code -1, just
                        // like a failure.
                        getLoginError("取消获取Facebook用户信息", 0);
                        activity.finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        getLoginError(
                                "Facebook用户信息获取失败"
                                        + exception.getMessage(), 0);
                        activity.finish();
                    }
                });
        // Starts the login UI asking only for the email permission. The result comes back through
        // the activity's onActivityResult into the callback manager, which then calls one of the
        // three handlers above.
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("email"));
    }

    /**
     * Builds {"Code":-1,"Msg":msg} and sends it under the message name for the given type. For
     * example, type 1 goes to loginUseGoogleDidComplete.
     */
    public static void getLoginError(String msg, int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Code", -1);
            jsonObject.put("Msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A type other than 0, 1 or 2 sends nothing to the bridge, but the listener below is still
        // told, with the type as a string.
        if (type == 0) {
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginUseFacebookDidComplete",
                    jsonObject.toString());
        } else if (type == 1) {
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginUseGoogleDidComplete",
                    jsonObject.toString());
        }else if(type==2){
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginGame",
                    jsonObject.toString());
        }

        if(mLoginCallBack!=null){
            mLoginCallBack.failed(jsonObject.toString(), String.valueOf(type));
        }

    }

    /**
     * type 0:facebook  ;1:google  ;2:loginGame
     */
    public static void getLoginSuccess(JSONObject object, int type) {
        // Every field starts as an empty string, so a missing key still yields a complete result
        // object.
        String id = "", name = "", email = "", photo = "",token="";
        try {
            id = object.optString("id");
            name = object.optString("name");
            email = object.optString("email");
            // optString returns an empty string for an absent key. In the Google path a null ID
            // token was never stored, so Token becomes empty there too.
            token=object.optString("token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The photo's shape differs by source. Facebook nests it as picture.data.url, while
        // getGoogleSignInCallback stores it directly under "picture".
        if (type == 0) {
            try {
                JSONObject jsonPhoto = object.optJSONObject("picture");
                if (jsonPhoto != null) {
                    JSONObject data = jsonPhoto.optJSONObject("data");
                    if (data != null) {
                        photo = data.optString("url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            try {
                // getString throws when "picture" is absent. The exception is caught and photo
                // stays empty.
                photo = object.getString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        LogUtils.d("LoginActivity", "id:" + id + "name:" + name
                + "email:" + email + "photo:" + photo);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserID", id);
            jsonObject.put("UserName", name);
            jsonObject.put("UserEmail", email);
            jsonObject.put("PictureURL", photo);
            jsonObject.put("Token",token);
            // Code 200 marks success, as opposed to -1 from getLoginError. Type 2 gets no Msg
            // field.
            jsonObject.put("Code", 200);
            if (type == 0) {
                jsonObject.put("Msg", "Facebook用户信息获取成功");
            } else if (type == 1) {
                jsonObject.put("Msg", "Google用户信息获取成功");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == 0) {
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginUseFacebookDidComplete",
                    jsonObject.toString());
        } else if (type == 1) {
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginUseGoogleDidComplete",
                    jsonObject.toString());
        }
        else if(type==2){
            // Only the loginGame path saves the user id, under the "GoogleGameManager" key, before
            // sending.
            SPUtils.getInstance().put("GoogleGameManager",id);
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "loginGame",
                    jsonObject.toString());
        }

        if(mLoginCallBack!=null){
            mLoginCallBack.success(jsonObject.toString(), String.valueOf(type));
        }
    }


    /**
     * 登录google账号
     */
    public static void loginToGoogle(Activity activity) {
        // Default sign-in options plus email and profile, without an ID token, so Token ends up
        // empty on this path.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile()
               .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back to the activity's onActivityResult under GOOGLE_SIGN_IN_CODE and
        // must be passed to getGoogleSignInCallback.
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }

    /**
     * 退出登录Google账号
     */
    public static void loginOutToGoogle(Activity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // Builds a client with the same options as sign-in, then signs out of it.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LogUtils.d("loginOutToGoogle--");
                        // The task's result isn't checked, so "onComplete" is sent whether
                        // sign-out succeeded or failed.
                        UnityPlayerBridge.sendMsg("PottingMobile",
                                "signOut",
                                "onComplete");
                    }
                });
    }


    public static void loginToGoogle(Activity activity,String id) {

        // requestIdToken with the given server client id makes the account carry an ID token,
        // which getGoogleSignInCallback forwards as "token".
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(id)
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }





    /**
     * 获取google 登录回调
     *
     * @param resultCode 结果code
     * @param data       intent
     */
    public static void getGoogleSignInCallback(Activity activity,int requestCode,int resultCode, Intent data) {
        // Results with any other request code are ignored and the activity is left open.
        // resultCode is not read, because the task decides success.
        if (requestCode == GOOGLE_SIGN_IN_CODE) {
            GoogleSignInAccount acct;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult rethrows a failed sign-in as ApiException, which the catch below
                // handles.
                acct = task.getResult(ApiException.class);
                if (acct != null) {
                    LogUtils.d(TAG, acct.getEmail() + acct.getDisplayName() + acct.getId() + acct.getPhotoUrl());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", acct.getId());
                        obj.put("name", acct.getDisplayName());
                        obj.put("email", acct.getEmail());
                        // A null photo Uri or ID token makes JSONObject.put drop the key, which
                        // getLoginSuccess then treats as empty.
                        obj.put("picture", acct.getPhotoUrl());
                        obj.put("token",acct.getIdToken());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getLoginSuccess(obj, 1);
                } else {
                    getLoginError("Google登录获取用户信息失败", 1);
                }
                // Finishes the hosting activity after reporting, so the login screen closes
                // whether or not an account came back.
                activity.finish();

            } catch (ApiException e) {
                // The exception message is appended to the error text. The status code is only
                // logged.
                getLoginError("Google登录获取用户信息失败" + e.getMessage(), 1);
                LogUtils.e(TAG, "signInResult:failed code=" + e.getStatusCode());
                activity.finish();
            }
        }
    }
}
