/*
 * Holds the order id, product id and purchase token of one purchase, with plain getters and
 * setters. Each field stays null until it is set or filled from JSON.
 */
package com.solnevik.api.config;

/**
 * Google Play 购买的 json 中的字段
 */
public class PurchaseBean {
    private String orderId;
    private String productId;
    private String purchaseToken;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
