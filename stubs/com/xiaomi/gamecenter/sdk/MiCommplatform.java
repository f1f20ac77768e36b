// Stand-in for the Xiaomi game center SDK (a sign-in service, not rebuilt). The device has one
// account (an adult's unless signInAs says otherwise). A sign-in, allowed once the user agreed to
// the policy, asks the user in a plain dialog; signing in opens a session for the account that
// LoginValidateServer can check, cancelling ends it with LOGIN_CANCELED. The exit confirm is a
// plain dialog too.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MiCommplatform {
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_NOT_AGREED = -18006;
    public static final int LOGIN_CANCELED = -12;
    public static final int EXIT_CONFIRMED = 10001;
    public static final int EXIT_CANCELED = 10000;

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> adults = new ConcurrentHashMap<>();
    private static volatile String accountUid = "10001";

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean agreed;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    /** Puts the account with this uid on the device, as an adult's or a minor's. */
    public static void signInAs(String uid, boolean adult) {
        accountUid = uid;
        adults.put(uid, adult);
    }

    /** The uid whose session this is, or null for a session never opened. */
    public static String sessionOwner(String session) {
        return session == null ? null : sessions.get(session);
    }

    public static boolean isAdult(String uid) {
        return adults.getOrDefault(uid, true);
    }

    public void onUserAgreed(Activity activity) {
        agreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!agreed) {
            main.post(() -> listener.finishLoginProcess(LOGIN_NOT_AGREED, null));
            return;
        }
        String uid = accountUid;
        new AlertDialog.Builder(activity)
                .setTitle("小米账号登录")
                .setMessage("账号 " + uid)
                .setPositiveButton("登录", (dialog, which) -> {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, uid);
                    listener.finishLoginProcess(LOGIN_SUCCESS, new MiAccountInfo(uid, session));
                })
                .setNegativeButton("取消", (dialog, which) -> listener.finishLoginProcess(LOGIN_CANCELED, null))
                .setCancelable(false)
                .show();
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> listener.onExit(EXIT_CONFIRMED))
                .setNegativeButton("取消", (dialog, which) -> listener.onExit(EXIT_CANCELED))
                .setCancelable(false)
                .show();
    }
}
