package com.android.billingclient.api;

/**
 * Test-only switch of the billing stand-in: makes purchase flows paid, or records a purchase made
 * earlier that was never consumed nor acknowledged.
 */
public class PlayStore {
    public static synchronized void reset(boolean paid) {
        BillingClient.paid = paid;
        BillingClient.owned.clear();
        BillingClient.history.clear();
    }

    public static Purchase boughtEarlier(String sku) {
        return BillingClient.buy(sku, "solnevik", "solnevik");
    }
}
