/*
 * Routes one login or share request by an integer type read from the launch intent: 0 starts
 * Facebook login, 1 Google sign-in, 3 Google sign-in with an ID token for a given client id, and 2
 * a Facebook photo share. The static jump methods put the type, plus the id or path extra, into
 * the intent. onCreate starts the flow and keeps the type so onActivityResult can pass the result
 * to the matching handler.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.ShareUtil;

/**
 * 登录/分享界面 登录完成后，在登录界面接收回调信息
 */
public class LoginActivity extends Activity {

   /**
    * Remembers the launch type, which onActivityResult branches on, so it must be set in onCreate
    * before any result arrives.
    */
   private int type=0;
    /**
     * 跳转到google或者facebook登陆界面 登陆完成后直接关闭页面
     */
    public static void jump(Activity activity,int type){
        Intent intent=new Intent(activity,LoginActivity.class);
        intent.putExtra("type",type);
        activity.startActivity(intent);
    }

    public static void jumpGoogle(Activity activity,String clientId){
        Intent intent=new Intent(activity,LoginActivity.class);
        intent.putExtra("type",3);
        intent.putExtra("id",clientId);
        activity.startActivity(intent);
    }
    public static void jumpShare(Activity activity,String mPath){
        Intent intent=new Intent(activity,LoginActivity.class);
        intent.putExtra("type",2);
        intent.putExtra("path",mPath);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A missing extra yields 0, so a launch without a type starts Facebook login.
        type=getIntent().getIntExtra("type",0);
        LogUtils.d("type:"+type);
        if(type==0){
            LoginUtils.loginToFacebook(this);
        }else if(type==1){
            LoginUtils.loginToGoogle(this);
        }else if(type==3){
            LoginUtils.loginToGoogle(this,getIntent().getStringExtra("id"));
        }
        else if(type==2){
            ShareUtil.shareFbPhoto(this,getIntent().getStringExtra("path"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(type==0){
            LoginUtils.getCallbackManager().onActivityResult(requestCode,resultCode,data);
        }
        else if(type==1){
            LoginUtils.getGoogleSignInCallback(this,requestCode,resultCode,data);
        }
        else if(type==2){
            ShareUtil.onActivityResult(requestCode,resultCode,data);
        }
        else if(type==3){
            // Types 1 and 3 share one handler because both launched the sign-in intent with
            // GOOGLE_SIGN_IN_CODE.
            LoginUtils.getGoogleSignInCallback(this,requestCode,resultCode,data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
