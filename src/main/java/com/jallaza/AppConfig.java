/*
 * Holds process-wide VPN connection state in public static fields and supplies device, app, OS and
 * language strings to the rest of the app. The static fields are written by the main screen's
 * broadcast receiver and read without synchronization. getDeviceId generates and stores an id only
 * when none is stored, so later calls return the same value. getLang also records the first locale
 * it sees in a private static field.
 */
package com.jallaza;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.jallaza.tool.BridgeTools;
import com.jallaza.tool.SPreferencesTools;

import java.lang.reflect.Field;
import java.util.Locale;

public class AppConfig {

    public static boolean vpnState;
    public static long vpnConnetTime;
    //leaf运行实例ID
    public static int leafId;
    //设置虚拟网络ID
    public static int FD = -1;
    private static Locale sysDefaultLocale;

    //设备ID记住
    private final static String DeviceIdKey = "DeviceIdKey";

    public static String getDeviceId(Context mContext) {
        String deviceId = SPreferencesTools.getLocalData(DeviceIdKey, mContext);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = BridgeTools.creatDeviceId(mContext);
            SPreferencesTools.saveLocalData(DeviceIdKey, deviceId, mContext);
        }
        return deviceId;
    }

    /**
     * Returns an empty string when the package lookup fails; the versionName read from PackageInfo
     * can itself be null.
     */
    public static String getAppVersion(Context mContext) {
        String appVersion = "";
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    public static String getOsVersion() {
        // Android OS版本 ; = android.os.Build.VERSION.SDK_INT
        String version = "";
        try {
            // Reads SDK_INT through reflection; any failure is logged, and the result stays empty.
            Field f = Build.VERSION.class.getField("SDK_INT");
            version = f.get(new Build.VERSION()).toString();
        } catch (Exception e) {
            Log.e("getOsversion", e.getMessage());
        }
        return version;
    }

    /**
     * Maps the first default locale to one of three codes, and any language other than en or zh
     * falls back to ru. For example, a zh-TW locale has language "zh" and yields zh-Hans, while
     * "de" yields ru.
     */
    public static String getLang() {
        // 获取系统默认语言
        Locale locale = LocaleList.getDefault().get(0);
        if (sysDefaultLocale == null) {
            sysDefaultLocale = locale;
        }
        String language = locale.getLanguage().trim();
        if (language.equalsIgnoreCase("en")) {
            return "en";
        } else if (language.equalsIgnoreCase("zh")) {
            return "zh-Hans";
        } else {
            return "ru";
        }
    }

    /**
     * Returns the same fixed channel for every context.
     */
    public static String getChannel(Context mContext) {
        return "20";
    }
}
