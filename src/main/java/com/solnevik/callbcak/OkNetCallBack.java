/*
 * Single-method callback that hands a request's result over as an OkBean.
 */
package com.solnevik.callbcak;

import com.solnevik.api.config.OkBean;

public interface OkNetCallBack {
    public void OnResult(OkBean result);
}
