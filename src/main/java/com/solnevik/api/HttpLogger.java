/*
 * Forwards each line from the OkHttp logging interceptor to the debug log under the HttpLogInfo
 * tag.
 */
package com.solnevik.api;

import com.solnevik.core.utils.LogUtils;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 打印请求和返回信息
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {

    @Override
    public void log(String message) {
        LogUtils.d("HttpLogInfo",message);
    }
}
