/*
 * Stores strings in one private preferences file opened with ApiManager's context. Missing keys
 * read as the empty string.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnevik.api.ApiManager;

/**
 * SDK 的本地存储，一个 SharedPreferences 文件
 */
public class SPUtils {
    private static final String FILE_NAME = "solnevik_sdk";
    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance() {
        // Builds a new wrapper on each call, so nothing is cached between calls.
        return new SPUtils(ApiManager.getContext());
    }

    public void put(String key, String value) {
        // apply writes asynchronously, so the value is readable at once but may not yet be on
        // disk.
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }
}
