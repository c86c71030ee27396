package com.google.android.gms.ads;

import java.util.UUID;

/**
 * Stand-in for Google Mobile Ads' ResponseInfo (the ads SDK is not served here): the id of an ad
 * response and the adapter that served it.
 */
public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final String adapterClassName;

    ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }

    @Override
    public String toString() {
        return "{\"Response ID\":\"" + responseId + "\",\"Mediation Adapter Class Name\":\"" + adapterClassName + "\"}";
    }
}
