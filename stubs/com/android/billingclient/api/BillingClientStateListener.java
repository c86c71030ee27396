package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener (Play Billing is not served here).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
