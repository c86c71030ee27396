/*
 * Turns the result of a Facebook media upload into a bridge message. An error sends its text as
 * the facebookUploadComplete value, while success shows a toast with the new media id and sends
 * "0".
 */
package com.solnevik.login;

import android.content.Context;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;

/* MediaUploadCallback to interpret results from image/video upload */
public class MediaUploadCallback implements GraphRequest.Callback {
    private static final String TAG = "MediaUploadCallback";
    /**
     * Chooses the response field that holds the id: "video_id" for videos, "id" for images.
     */
    private boolean is_video;
    private Context context;

    public MediaUploadCallback(Context ctx, boolean is_video) {
        this.is_video = is_video;
        this.context = ctx;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        if (response.getError() != null) {
            LogUtils.e(TAG, "Media Upload Failed: " + response.getError().toString());
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "facebookUploadComplete",
                    response.getError().toString());
        } else {
            String jsonId = is_video ? "video_id" : "id";
            String mediaId = response.getJSONObject().optString(jsonId);
            // For example, a video response {"video_id":"123"} shows "Upload Complete. Media ID:
            // 123". A missing field leaves the id empty in the toast.
            String toastMessage = "Upload Complete. Media ID: " + mediaId;
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
            UnityPlayerBridge.sendMsg("PottingMobile",
                    "facebookUploadComplete",
                    "0");
        }
    }
}
