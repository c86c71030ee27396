/*
 * Looks up UnityPlayer and its static three-string UnitySendMessage method on every call, then
 * invokes it with null as the target. Any failure, including a missing class, is logged and
 * swallowed, so callers never see an exception.
 */
package com.solnevik.core;

import com.solnevik.core.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * 向 Unity 发送消息（UnityPlayer.UnitySendMessage），通过反射查找，没有 Unity 时只打印日志
 */
public class UnityPlayerBridge {
    private static final String TAG = "UnityPlayerBridge";

    public static void sendMsg(String object, String method, String message) {
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = playerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(null, object, method, message);
        } catch (Exception e) {
            LogUtils.e(TAG, "UnitySendMessage " + object + "." + method + " failed: " + e);
        }
    }
}
