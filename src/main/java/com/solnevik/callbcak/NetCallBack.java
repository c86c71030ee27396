/*
 * Network request result: the raw response body on success, an error message on failure.
 */
package com.solnevik.callbcak;

/**
 * 网络请求回调
 */
public interface NetCallBack {

    public void success(String body);

    public void failed(String errorStr);
}
