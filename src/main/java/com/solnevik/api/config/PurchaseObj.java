/*
 * Bundles a purchase with the price, activity id, currency and type recorded with it, so the
 * pending record can be stored and read back as one object. Price is a long and type an int code,
 * and the caller decides both values.
 */
package com.solnevik.api.config;

/**
 * 待校验的购买，保存在 "PurchaseObj" 下，校验失败时下次启动补发
 */
public class PurchaseObj {
    private PurchaseBean purchaseBean;
    private long price;
    private String actId;
    private String currency;
    private int type;

    public PurchaseBean getPurchaseBean() {
        return purchaseBean;
    }

    public void setPurchaseBean(PurchaseBean purchaseBean) {
        this.purchaseBean = purchaseBean;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
