package com.zenvoza.utils;

import android.os.Build;

/**
 * 设备信息工具类
 * <p>
 * 用于获取Android设备的基本信息，如系统版本、设备型号和品牌
 *
 */
public class DeviceInfo {
    /**
     * 获取Android系统版本号
     *
     * @return 系统版本号
     */
    public static String getSystemVersion() {
        // This returns the version string, such as "13", not the integer SDK level.
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     *
     * @return 设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备品牌
     *
     * @return 设备品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }
}
