/*
 * Gathers device properties as strings through static methods, each querying one system service,
 * resource or network API. getSimOperatorByMnc is the one method that uses the context held by
 * ApiManager instead of a passed context. No state is kept between calls.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.solnevik.api.ApiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备信息，供数据上报使用
 */
public class PhoneUtils {

    public static String getANDROID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCountry(Context context) {
        // Uses the locale of the current resource configuration, which can differ from
        // Locale.getDefault.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * 网络类型：wifi、mobile、ethernet 或 none
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile";
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) return "ethernet";
        // Any other connected type, such as Bluetooth or VPN, yields "other".
        return "other";
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in pixels for the current orientation, e.g. "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 时区偏移，如 GMT+08:00
     */
    public static String getTimeZone() {
        // The false daylight flag asks for the standard-time name even during summer time, and
        // Locale.ROOT keeps it independent of the user's language.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ROOT);
    }

    /**
     * 运营商：MCC+MNC
     */
    public static String getSimOperatorByMnc() {
        TelephonyManager tm = (TelephonyManager) ApiManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimOperator();
    }

    public static String getMacFromHardware(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the wlan0 interface is read, and the first match returns even when it has
                // no address.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X:", b));
                }
                // Each byte is written with a trailing colon, so the last one is cut off; six
                // bytes give 17 characters.
                return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
            }
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return "";
    }
}
