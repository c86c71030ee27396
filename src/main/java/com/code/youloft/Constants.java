/*
 * Holds two process-wide static settings that other code reads and writes directly.
 */
package com.code.youloft;

public class Constants {
    /**
     * 是否为调试模式
     */
    public static boolean isDebug = false;

    /**
     * 广告收益系数，由配置同步下发（adrevenuekey）
     */
    public static double adrevenue = 1;
}
