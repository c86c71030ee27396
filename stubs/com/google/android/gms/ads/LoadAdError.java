package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError (the ads SDK is not served here): the error of a
 * failed ad load.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
