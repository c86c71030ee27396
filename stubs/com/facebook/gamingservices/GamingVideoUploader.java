package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Stand-in for the Facebook SDK's GamingVideoUploader (not served here): reads the video through
 * the ContentResolver, reports the progress in four steps to the end and answers with its media
 * id under "video_id", all on the main looper; without a current token it answers the Graph's error.
 */
public class GamingVideoUploader {
    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri videoUri, GraphRequest.OnProgressCallback callback)
            throws FileNotFoundException {
        upload(context, caption, videoUri, "video_id", callback);
    }

    /**
     * Uploads the Uri's bytes; the media id is made from the user, the caption and the bytes.
     */
    static void upload(Context context, String caption, Uri uri, String idKey, GraphRequest.Callback callback)
            throws FileNotFoundException {
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bytes = in.readAllBytes();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        Handler main = new Handler(Looper.getMainLooper());
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            main.post(() -> callback.onCompleted(new GraphResponse(null, GraphRequest.NO_TOKEN)));
            return;
        }
        if (callback instanceof GraphRequest.OnProgressCallback) {
            long total = bytes.length, step = Math.max(1, (total + 3) / 4);
            for (long sent = Math.min(step, total); ; sent = Math.min(sent + step, total)) {
                long current = sent;
                main.post(() -> ((GraphRequest.OnProgressCallback) callback).onProgress(current, total));
                if (sent >= total) break;
            }
        }
        CRC32 crc = new CRC32();
        crc.update((token.getUserId() + "/" + caption + "/").getBytes());
        crc.update(bytes);
        main.post(() -> {
            try {
                callback.onCompleted(new GraphResponse(new JSONObject().put(idKey, String.valueOf(crc.getValue())), null));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
