/*
 * Tracks whether the device has a usable network and what kind it is, reporting the type as wifi,
 * 2g, 3g, 4g, 5g, an empty string or null. init stores the context and registers a
 * NetworkChangeCallback; the checks that query system services read that context, so init must run
 * first. getNetworkType caches its answer in networkType until the callback clears it. The
 * callback also starts a TimeSyncManager sync whenever connected goes from false to true.
 * Permission checks go through hasPermission, which remembers granted permissions.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenratra.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 网络状态变化的辅助类
 */
public class NetworkStateHelper {

    /**
     * 网络状态改变的回调
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

        /**
         * The callback is a non-static inner class, so it reads and writes the helper's connected
         * flag and cached type. On any available network it drops the cache and reruns the full
         * connectivity check, because the network passed in need not be the active one. Only a
         * false-to-true change of connected triggers a time sync.
         */
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // 当网络可用时调用此方法
            clearCachedNetworkType();
            if (isNetworkConnected()) {
                if (!connected) {
                    connected = true;
                    startTimeSync();
                }
            } else {
                if (connected) {
                    connected = false;
                }
            }
        }

        /**
         * Any lost network sets connected to false, even if another network is still active. The
         * next onAvailable that finds a connection therefore starts a time sync again.
         */
        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            // 当网络断开时调用此方法
            connected = false;
            clearCachedNetworkType();
        }
    }
    /**
     * Holds permissions found granted, or assumed granted. Denials are not stored, so they are
     * checked again on each call.
     */
    public final Set<String> grantedPermissions = new HashSet<>();

    /**
     * Answers true from the cache; otherwise it calls ContextCompat.checkSelfPermission through
     * reflection with the helper's context. A denial logs a hint naming the manifest entry and
     * returns false. Any exception during the check is logged and treated as granted, without
     * caching.
     */
    public boolean hasPermission(String permission) {
        try {
            if (grantedPermissions.contains(permission)) {
                return true;
            }
            // 确认 ContextCompat 可用后再通过反射检查权限
            Class compatClass = null;
            try {
                int probe = ContextCompat.RECEIVER_VISIBLE_TO_INSTANT_APPS;
                compatClass = ContextCompat.class;
            } catch (Exception e) {
            }
            // compatClass stays null only if the probe above threw an Exception. The permission is
            // then assumed granted and cached.
            if (compatClass == null) {
                grantedPermissions.add(permission);
                return true;
            }
            if ((Integer) compatClass
                    .getMethod("checkSelfPermission",
                            Context.class, String.class).invoke(null, context, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
                return true;
            } else {
                String s = "" + "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                        "<uses-permission android:name=\"" + permission + "\" />";
                LogUtils.i(s);
                return false;
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            return true;
        }
    }

    // 单例实例
    public static NetworkStateHelper instance;
    public NetworkChangeCallback callback;
    public Context context;
    public String networkType;

    /**
     * Lazily creates the shared helper on first call. It holds no context until init runs.
     */
    public static NetworkStateHelper getInstance() {
        if (instance == null) {
            instance = new NetworkStateHelper();
        }
        return instance;
    }

    /**
     * 初始化辅助类，传入上下文
     */
    public void init(Context context) {
        this.context = context;
        registerNetworkCallback();
    }

    /**
     * 检查当前网络是否连接
     */
    @SuppressLint("WrongConstant")
    public boolean isNetworkConnected() {
        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return isActiveNetworkConnected(connectivityManager);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
        return false;

    }

    /**
     * 检查网络接口是否连接
     */
    public final boolean isActiveNetworkConnected(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (nc != null) {
                        return hasValidTransport(nc);
                    }
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 检查 NetworkCapabilities 是否有有效的传输方式
     */
    @SuppressLint("WrongConstant")
    public boolean hasValidTransport(NetworkCapabilities nc) {
        // Any one listed transport is enough, and so is the VALIDATED capability alone. A network
        // on another transport therefore still counts once the system has validated it.
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                nc.hasTransport(7) ||//NetworkCapabilities.TRANSPORT_TEST
                nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    /**
     * Expects a non-null manager, which getNetworkType checks first. Before API 23, a Wi-Fi
     * network that is still connecting also counts. Later releases look only at the transport of
     * the active network.
     */
    public final boolean isWifiConnected(ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (nc != null) {
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Maps the cellular radio type to a generation label. On API 30 and later, getDataNetworkType
     * is used when READ_PHONE_STATE is granted or the app has carrier privileges. Otherwise
     * getNetworkType is tried, and if it throws the value stays UNKNOWN.
     */
    @SuppressLint("MissingPermission")
    public final String getMobileNetworkType(TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        int mobileNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        // 增加权限异常拦截
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (hasPermission(Manifest.permission.READ_PHONE_STATE)
                    || telephonyManager.hasCarrierPrivileges())) {
                mobileNetworkType = telephonyManager.getDataNetworkType();
            } else {
                try {
                    mobileNetworkType = telephonyManager.getNetworkType();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
            }
        }

        // 低于 Android 11 时，使用 NetworkInfo 获取网络类型
        if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (LogUtils.isDebuggable()) {
                    LogUtils.d("在 Android 11 平台上，没有 READ_PHONE_STATE 权限时:" + mobileNetworkType);
                }
                return "";
            } else {
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        mobileNetworkType = networkInfo.getSubtype();
                    }
                }
            }
        }

        if (LogUtils.isDebuggable()) {
            LogUtils.d("当前获取到的网络状态值:" + mobileNetworkType);
        }
        // For example, LTE (13) maps to 4g and NR (20) maps to 5g. UNKNOWN and any code not listed
        // fall through to an empty string.
        switch (mobileNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:          //1
            case TelephonyManager.NETWORK_TYPE_EDGE:        //2
            case TelephonyManager.NETWORK_TYPE_CDMA:          //4
            case TelephonyManager.NETWORK_TYPE_1xRTT:       //7
            case TelephonyManager.NETWORK_TYPE_IDEN:          //11
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:          //3
            case TelephonyManager.NETWORK_TYPE_EVDO_0:        //5
            case TelephonyManager.NETWORK_TYPE_EVDO_A:      //6
            case TelephonyManager.NETWORK_TYPE_HSDPA:       //8
            case TelephonyManager.NETWORK_TYPE_HSUPA:       //9
            case TelephonyManager.NETWORK_TYPE_HSPA:          //10
            case TelephonyManager.NETWORK_TYPE_EVDO_B:        //12
            case TelephonyManager.NETWORK_TYPE_EHRPD:         //14
            case TelephonyManager.NETWORK_TYPE_HSPAP:         //15
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:           //13
            case TelephonyManager.NETWORK_TYPE_IWLAN:         //18
            case 19:                                          // NETWORK_TYPE_LTE_CA
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:            //20
                return "5g";
        }
        return "";
    }

    /**
     * 返回当前网络类型
     * @return 当前网络类型，可能的返回值有 "wifi"、"4g"、"3g"、"2g" 和 "5g"，
     *         或空字符串、null（表示无网络、权限不足或未知类型）。
     */
    public synchronized String getNetworkType() {
        // A non-empty cached value is returned directly. An empty string does not count as cached,
        // so a cellular lookup that produced "" runs again on the next call.
        if (StringUtils.isNotEmpty(networkType)) {
            return networkType;
        }
        String mobileNetworkType = networkType;

        // Without the permission, or with no connected network below, the current cache is
        // returned unchanged. At this point it is null or empty.
        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            if (LogUtils.isDebuggable()) {
                LogUtils.d("获取网络类型，当前不存在ACCESS_NETWORK_STATE" + networkType);
            }
            return networkType;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                if (!isActiveNetworkConnected(connectivityManager)) {
                    if (LogUtils.isDebuggable()) {
                        LogUtils.d("获取网络类型，当前网络不可用" + networkType);
                    }
                    return networkType;
                }
                // Wi-Fi wins over cellular. The result stays cached until the callback clears it.
                if (isWifiConnected(connectivityManager)) {
                    mobileNetworkType = "wifi";
                    networkType = mobileNetworkType;
                    if (LogUtils.isDebuggable()) {
                        LogUtils.d("获取网络类型，当前返回WIFI状态:" + networkType);
                    }
                    return networkType;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mobileNetworkType = getMobileNetworkType(telephonyManager, connectivityManager);
            networkType = mobileNetworkType;
            if (LogUtils.isDebuggable()) {
                LogUtils.d("获取网络类型，当前获取到的移动网络状态:" + mobileNetworkType);
            }
            return networkType;

        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }

        return mobileNetworkType;
    }

    /**
     * The callback object is created once and reused, and it is registered with a default
     * NetworkRequest. Exceptions, such as a null context, are logged and swallowed.
     */
    public void registerNetworkCallback() {
        try {
            if (callback == null) {
                callback = new NetworkChangeCallback();
            }
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(networkRequest, callback);
                LogUtils.i("Register ConnectivityManager");
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Holds the last connectivity state seen by the callback. It starts false, so the first
     * onAvailable that finds a connection triggers a time sync.
     */
    public boolean connected = false;

    public static void startTimeSync() {
        TimeSyncManager.getInstance().startSync();
    }

    /**
     * Shares the helper's lock with getNetworkType, so clearing cannot interleave with a lookup in
     * progress. The next getNetworkType call recomputes the type.
     */
    public synchronized void clearCachedNetworkType() {
        networkType = null;
    }


}
