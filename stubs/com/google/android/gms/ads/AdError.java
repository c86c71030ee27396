package com.google.android.gms.ads;

import java.util.Locale;

/**
 * Stand-in for Google Mobile Ads' AdError (the ads SDK is not served here): code, message and
 * domain of an ad error.
 */
public class AdError {
    public static final String DOMAIN = "com.google.android.gms.ads";
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{\"Code\":%d,\"Message\":\"%s\",\"Domain\":\"%s\"}", code, message, domain);
    }
}
