/*
 * Carries one parsed API response: the JSON body and a success flag that the caller sets. They
 * start as null and false until set.
 */
package com.solnevik.api.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口返回：响应 json 与是否成功（code 为 200）
 */
public class OkBean {
    private JSONObject data;
    private boolean succeed;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }
}
