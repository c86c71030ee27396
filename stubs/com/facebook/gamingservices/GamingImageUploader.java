package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;

import com.facebook.GraphRequest;

import java.io.FileNotFoundException;

/**
 * Stand-in for the Facebook SDK's GamingImageUploader (not served here): reads the image and
 * answers on the main looper with its media id under "id" (no token: the Graph's error). It opens
 * no media dialog after the upload.
 */
public class GamingImageUploader {
    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri imageUri, boolean shouldLaunchMediaDialog,
                                     GraphRequest.Callback callback) throws FileNotFoundException {
        GamingVideoUploader.upload(context, caption, imageUri, "id", callback);
    }
}
