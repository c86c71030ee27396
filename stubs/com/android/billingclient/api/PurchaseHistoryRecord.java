package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's PurchaseHistoryRecord: a past purchase, as its JSON.
 */
public class PurchaseHistoryRecord {
    private final String originalJson;

    PurchaseHistoryRecord(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
