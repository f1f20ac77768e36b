/*
 * Reads device and app facts from Android system services: the app version name, manifest
 * meta-data, screen size, OS version, manufacturer, model, UI language, a test-device check and a
 * tablet check. Each method is static and independent. The methods that query the package manager,
 * window manager or settings catch their own exceptions and fall back to an empty, null, false or
 * zero value. The Build-field readers return "UNKNOWN" for empty values.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zenratra.utils.LogUtils;

import java.util.Locale;

public class DeviceUtils {

    /**
     * 返回App版本名
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Returns "" when the package lookup throws; otherwise it returns versionName as reported,
        // which is null when the manifest sets none.
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * 获取vaule
     * @param context Context
     * @param key key
     * @return vaule
     */
    public static String getMetaString(Context context, String key){
        // Null is returned for an empty key, for a missing meta-data bundle and when the lookup
        // throws; Bundle.getString also gives null for an absent key or a non-string value.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo!=null && appInfo.metaData!=null){
                return appInfo.metaData.getString(key);
            }
            return null;
        }catch (Exception e){
            LogUtils.e(e.getMessage());
        }
        return null;
    }
    
    /**
     * 获取vaule
     * @param context Context
     * @param key key
     * @return vaule
     */
    public static Boolean getMetaBoolean(Context context, String key){
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo!=null && appInfo.metaData!=null){
                // Bundle.getBoolean returns false for an absent key, so a false result cannot tell
                // a missing flag from one set to false.
                return appInfo.metaData.getBoolean(key);
            }
            return false;
        }catch (Exception e){
            LogUtils.e(e.getMessage());
        }
        return false;
    }

    public static int pickWidth(int rotation, int real_width, int real_height) {
        // Rotations 0 and 180 keep the sizes as given, and 90 and 270 swap them; e.g. 1080×2340 at
        // ROTATION_90 gives width 2340 from pickWidth and height 1080 from pickHeight.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return real_width;
        } else {
            return real_height;
        }
    }

    public static int pickHeight(int rotation, int real_width, int real_height) {
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return real_height;
        } else {
            return real_width;
        }
    }

    /**
     * 获取屏幕大小
     */
    @SuppressWarnings("deprecation")
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
                int rotation = display.getRotation();

            Point real_size = new Point();
            // getRealSize reports the full display without subtracting system decoration.
            display.getRealSize(real_size);
            int real_width = real_size.x;
            int real_height = real_size.y;

            size[0] = pickWidth(rotation, real_width, real_height);
            size[1] = pickHeight(rotation, real_width, real_height);
        } catch (Exception ex) {
            // This branch runs when any window-manager call throws; if resources are also
            // unavailable, the array stays {0, 0}.
            if (context.getResources() != null) {

                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                size[0] = dm.widthPixels;
                size[1] = dm.heightPixels;
            }
        }

        return size;
    }

    /**
     * 获取到操作系统版本号
     */
    public static String getOsVersion() {
        String versions = android.os.Build.VERSION.RELEASE;
        // An empty release string is reported as "UNKNOWN"; otherwise surrounding whitespace is
        // trimmed. The manufacturer and model readers below follow the same rule.
        if (StringUtils.isEmpty(versions))
            return "UNKNOWN";
        else {
            return versions.trim();
        }
    }

    /**
     * 获取到设备的系统语言
     */
    public static String getLanguage() {
        // From API 24 the first entry of the user's locale list is used, otherwise the default
        // locale. Chinese is split by script: "Hant" yields "tw", "Hans" yields "zh", and a
        // Chinese locale with no script keeps "zh"; e.g. zh-Hant-TW gives "tw" and en-US gives
        // "en".
        Locale locale = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                LocaleList.getDefault().get(0) : Locale.getDefault();
        String language = locale.getLanguage();
        if (language.contains("zh") && locale.getScript().contains("Hant")) {
            language = "tw";
        } else if (language.contains("zh") && locale.getScript().contains("Hans")) {
            language = "zh";
        }
        return language;
    }

    /**
     * 获取到设备生产厂商
     */
    public static String getManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if (StringUtils.isEmpty(manufacturer))
            return "UNKNOWN";
        else {
            return manufacturer.trim();
        }
    }

    /**
     * 获取到设备生产型号
     */
    public static String getModel() {
        String model = android.os.Build.MODEL;
        if (StringUtils.isEmpty(model))
            return "UNKNOWN";
        else {
            return model.trim();
        }
    }


    /**
     * Whether this is the test device
     * @param context Context
     * @return true on the test device
     */
    public static boolean isTestDevice(Context context) {
        LogUtils.d("[isTestDeviceDebugModle] " + "start check device modle");
        boolean testDevice = false;
        // The check compares the secure bluetooth_name setting with one fixed name; a null
        // context, an unreadable setting or any other name gives false.
        if (null == context) {
            return false;
        }
        try {
            String bluetoothName =
                    Settings.Secure
                            .getString(context.getContentResolver(), "bluetooth_name");
            LogUtils.d("[isTestDeviceDebugModle] " + "Device has open name: " + bluetoothName);
            if ("yifants_Android_Test_Device".equals(bluetoothName)) {
                testDevice = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.d("[isTestDeviceDebugModle] " + "Device has open debugModle: " + testDevice);
        return testDevice;
    }

    /**
     * 根据屏幕尺寸来判断是平板或者手机
     */
    public static boolean isTablet(Context context) {
        boolean tablet = false;
        // The masked value is the screen-size bucket; LARGE and XLARGE count as tablets, while
        // SMALL, NORMAL and undefined count as phones.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        //and self some rule，判断是平板或者手机
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tablet = true;
        }
        return tablet;
    }
}
