/*
 * Receives queryPurchases results: the owned purchases, or notice of none.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryPurchasesListener {
    void onSuccess(List<Purchase> purchases);

    void onNoData();
}
