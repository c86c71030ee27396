package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook SDK's ShareDialog (not served here): show() starts the share screen
 * (action {@link #SCREEN}, the photos' Uris in the "photos" extra) for result, which answers
 * through the CallbackManager (RESULT_OK: onSuccess, RESULT_CANCELED: onCancel, an "error" extra: onError).
 */
public class ShareDialog {
    public static final String SCREEN = "com.facebook.share.SHARE";
    private static final int REQUEST_CODE = 0xface + 1;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }

    public void show(SharePhotoContent content) {
        ArrayList<Uri> photos = new ArrayList<>();
        for (SharePhoto photo : content.getPhotos()) {
            photos.add(photo.getImageUrl());
        }
        activity.startActivityForResult(new Intent(SCREEN).putParcelableArrayListExtra("photos", photos), REQUEST_CODE);
    }
}
