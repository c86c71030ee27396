/*
 * Adds upload progress to MediaUploadCallback. It keeps the same completion handling for video
 * results and adds a progress bar that moves as data is sent and is hidden once current reaches
 * max.
 */
package com.solnevik.login;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.GraphRequest;
import com.solnevik.core.utils.LogUtils;

//VideoUploadCallback as extension of the MediaUploadCallback with a ProgressBar showing current upload progress
public class VideoUploadCallback extends MediaUploadCallback
        implements GraphRequest.OnProgressCallback {
    private ProgressBar progressBar;

    public VideoUploadCallback(Context ctx, ProgressBar progressBar) {
        super(ctx, true);
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(long current, long max) {
        // The percentage is rounded to the nearest integer. For example, 1000 of 3000 gives 33.33,
        // which sets 33.
        int progress = (int) Math.round((double) current / max * 100);
        progressBar.setProgress(progress);
        LogUtils.e(current+"---"+max);

        // Hides the bar once the whole upload has been reported. The completion message still
        // comes from onCompleted.
        if (current >= max) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
