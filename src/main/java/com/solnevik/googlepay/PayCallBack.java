/*
 * Receives billing outcomes: success with the purchase list, failure with a code string, and
 * per-purchase consumption or acknowledgement with its BillingResult.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 支付结果回调（Java 游戏用，Unity 通过 internalPayResult 收到）
 */
public interface PayCallBack {
    void onPaySuccess(List<Purchase> purchases);

    void onPayFail(String code);

    /**
     * 订单已消耗（内购）或已确认（订阅）
     */
    void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult);
}
