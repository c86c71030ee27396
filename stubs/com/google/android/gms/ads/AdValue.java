package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdValue (the ads SDK is not served here): what an impression
 * paid.
 */
public class AdValue {
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
