/*
 * Shares a local image file through the Facebook share dialog and reports the outcome to Unity,
 * using the callback manager kept by LoginUtils. The hosting activity must pass its
 * onActivityResult to onActivityResult here, because that is how the dialog's result reaches the
 * callback registered in shareFbPhoto.
 */
package com.solnevik.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.login.LoginUtils;

import java.io.File;

/**
 * Facebook 图片分享
 */
public class ShareUtil {

    /**
     * 通过Facebook分享对话框分享path处的图片，结果发给Unity facebookShareResult（"0"成功，"1"取消，出错为错误信息），
     * 然后关闭承载分享的界面
     */
    public static void shareFbPhoto(final Activity activity, String path) {
        // A file URI is built from the path, so path must be a local filesystem path.
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(path))).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // Each branch finishes the activity after messaging Unity, so the activity passed in
        // should be one that hosts only the share.
        shareDialog.registerCallback(LoginUtils.getCallbackManager(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", "0");
                activity.finish();
            }

            @Override
            public void onCancel() {
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", "1");
                activity.finish();
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.e("ShareUtil", error.toString());
                UnityPlayerBridge.sendMsg("PottingMobile", "facebookShareResult", error.toString());
                activity.finish();
            }
        });
        shareDialog.show(content);
    }

    /**
     * 分享界面的结果交给LoginUtils的CallbackManager
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
