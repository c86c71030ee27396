/*
 * Hosts the Facebook login flow: onCreate starts it, and onActivityResult hands the result to the
 * shared callback manager, whose registered callback reports the outcome and finishes this
 * activity.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * facebook登录界面 登录完成后，在登录界面接收回调信息
 */
public class FacebookLoginActivity extends Activity {


    /**
     * 跳转到facebook登陆界面 登陆完成后直接关闭页面
     */
    public static void jump(Activity activity){
        Intent intent=new Intent(activity,FacebookLoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LoginUtils.loginToFacebook(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This must reach the same manager that loginToFacebook registered its callback on.
        // LoginUtils keeps one static instance, so both sides share it.
        LoginUtils.getCallbackManager().onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
