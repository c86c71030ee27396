package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView (the ads SDK is not served here): a real View showing a
 * banner of its ad size. loadAd answers on the main looper (loaded, then the impression's paid
 * event, or failed); a click on a loaded banner reports clicked and opened.
 */
public class AdView extends FrameLayout {
    private static final long VALUE_MICROS = 600; // the stand-in network's price per banner impression
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (responseInfo != null && adListener != null) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.getWidth() * density));
        setMinimumHeight(Math.round(adSize.getHeight() * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = MobileAds.check(adUnitId);
            responseInfo = error == null ? new ResponseInfo(FullScreenAd.ADAPTER) : null;
            if (adListener != null) {
                if (error == null) adListener.onAdLoaded();
                else adListener.onAdFailedToLoad(error);
            }
            if (error == null && onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(MobileAds.impression(VALUE_MICROS));
            }
        });
    }
}
