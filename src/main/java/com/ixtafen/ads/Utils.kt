/*
 * Holds process-wide SDK state and helpers that wire the attribution, analytics and policy
 * libraries into the app. loadConfig fills the config map from string resources. The init
 * functions then read that map through getConfig and skip Adjust or Umeng setup when their ids
 * fail isValidValue. Connectivity flows from registerNetworkListener into networkConnected and out
 * to callbacks added with addNetworkCallback, which networkExecutor uses to drain queued work.
 * Adjust attribution is held in lastAttribution until the data agent's init succeeds and sets
 * attributionReady, and is then reported as a user property.
 */
package com.ixtafen.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import app.tracking.DataAgent

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.imei.AdjustImei
import com.adjust.sdk.oaid.AdjustOaid
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.builder.PolicyContentBuilder
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.sdkx.EventEndPoint
import com.umeng.analytics.MobclickAgent
import com.umeng.cconfig.RemoteConfigSettings
import com.umeng.cconfig.UMRemoteConfig
import com.umeng.commonsdk.UMConfigure

import app.callbacks.InitCallback

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

import kotlin.concurrent.thread

/**
 * Written only through setCurrentActivity, so calling getCurrentActivity before any activity has
 * been recorded throws UninitializedPropertyAccessException. It holds a strong Activity reference,
 * which is what the lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
private lateinit var currentActivity: Activity
/**
 * Stays empty until initUniqueId reads the stored id, or until saveUniqueId runs from Adjust's
 * asynchronous adid callback.
 */
private var uniqueId = ""
/**
 * Read once, when the file's top-level properties are initialized. Either system property turns
 * the flag on, and each counts as set when its value is 1, true or on in any letter case. The flag
 * selects the Adjust sandbox environment and puts the data agent into debug mode.
 */
var sandboxEnabled = isFlagSet("debug.sdkx.test") || isFlagSet("debug.ixtafen.test")
var logEnabled = isFlagSet("debug.sdkx.log") || isFlagSet("debug.ixtafen.log")
/**
 * Together with "Google Play", this channel name marks a build as non-mainland in the policy
 * dialog helpers.
 */
var overseaChannel = "oversea"
/**
 * Filled by loadConfig. Reading an absent key through getConfig yields an empty string.
 */
val config: MutableMap<String, String> = mutableMapOf()
/**
 * False until the data agent's init succeeds. Until then, attribution updates are stashed in
 * lastAttribution instead of being sent as a user property.
 */
private var attributionReady = false
/**
 * Starts true, so work submitted before registerNetworkListener takes its first snapshot runs
 * immediately.
 */
private var networkConnected = true
private var initialized = false
/**
 * Copy-on-write, so callbacks can be added while the connectivity thread is iterating the list.
 */
private val networkCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()

// Runs tasks right away while online, otherwise queues them until the network comes back
val networkExecutor = object : Executor {
    private val pendingTasks = CopyOnWriteArrayList<Runnable>()

    init {
        // Registered when the executor is first initialized. Queued tasks drain on the next
        // onAvailable, or on an onLost that still leaves some network up.
        addNetworkCallback { connected ->
            if (connected) {
                while (pendingTasks.isNotEmpty()) {
                    // removeAt(0) keeps FIFO order. The tasks run on the thread that delivers the
                    // connectivity callback, not on the thread that queued them.
                    pendingTasks.removeAt(0).run()
                }
            }
        }
    }

    override fun execute(command: Runnable) {
        // When online, the command runs synchronously on the caller's thread.
        if (isNetworkConnected()) {
            command.run()
        } else {
            pendingTasks.add(command)
        }
    }

}
private var lastAttribution: AdjustAttribution? = null

/**
 * Passing force writes the message under the "SdkX" tag even when logEnabled is false.
 */
fun logInfo(msg: String, force: Boolean = false) {
    if (logEnabled || force) Log.i("SdkX", msg)
}

fun logError(msg: String, force: Boolean = false) {
    if (logEnabled || force) Log.e("SdkX", msg)
}

fun logWarning(msg: String) {
    if (logEnabled) Log.w("SdkX", msg)
}

/**
 * Logged whether or not logging is enabled.
 */
fun notice(msg: String) = logInfo(msg, true)

/**
 * Must run before the init functions, because they read config. Every key in the list gets an
 * entry, even when the resolved string is empty. Each call also adds a new process lifecycle
 * observer.
 */
fun loadConfig(context: Context) {
    val keys = (
            "sdkX_videoId,sdkX_interstitialId,sdkX_bannerId,sdkX_splashId,sdkX_nativeId,sdkX_appId,sdkX_appKey,"
          + "sdkX_appSecret,sdkX_adLtvKey,sdkX_mediaId,sdkX_admobId,sdkX_facebookId,sdkX_umengId,sdkX_umengPushSecret," +
            "sdkX_adjustId,sdkX_easId,sdkX_splashDesc,sdkX_splashTitle,sdkX_videoBizId,sdkX_interstitialBizId,"
          + "sdkX_bannerBizId,sdkX_splashBizId,sdkX_amazon_appId,sdkX_amazon_bannerId,sdkX_amazon_bannerId2,sdkX_hotInterstitialId,sdkX_admob_splashId,"
          + "sdkX_mintegral_appId,sdkX_mintegral_appKey,sdkX_pangle_appId,sdkX_ixtafen_app_id,sdkX_account,sdkX_custom_account,sdkX_custom_email,"
          + "sdkX_single_activity,sdkX_policy_checkbox,sdkX_initAdUnitIds,sdkX_anti_addiction,sdkX_max_cmp,"
          + "sdkX_policy_url,sdkX_terms_url,sdkX_ads_revenue_not_track,sdkX_adjustTracker,sdkX_check_app_update,"
          + "sdkX_facebookToken,sdkX_ixtafen_app_secret,sdkX_loginValidateUrl"
        ).split(",")
    val resolver = StringResourceResolver(context)
    for (key in keys) {
        config[key] = resolver.getStringByName(key)
    }
    // Without an explicit setting, a known game engine on the classpath means a single-activity app
    if (!config["sdkX_single_activity"]!!.isValidValue()) {
        val classNames = listOf(
            "com.unity3d.player.UnityPlayer",
            "org.cocos2dx.lib.Cocos2dxActivity",
            "org.egret.egretnativeandroid.EgretNativeAndroid"
        )
        var isGameEngine = false
        for (clsName in classNames) {
            // Class.forName throws when the class is absent; safeRun swallows that and leaves the
            // flag false. If only the second class exists, the first probe fails, the second sets
            // the flag, and the loop stops there.
            safeRun {
                Class.forName(clsName)
                isGameEngine = true
            }
            if (isGameEngine) break
        }
        // Stored as the text "true" or "false", which init later parses with toBoolean.
        config["sdkX_single_activity"] = isGameEngine.toString()
    }
    registerLifecycleObserver(context)
}

/**
 * Registers hooks only for services whose ids are configured. initAdjust calls this, and each call
 * adds another set of callbacks.
 */
fun registerCallbacks(application: Application) {
    if (getConfig("sdkX_adjustId").isValidValue()) {
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }
    if (getConfig("sdkX_umengId").isValidValue()) {
        application.registerActivityLifecycleCallbacks(UmengActivityCallbacks())
    }
}

fun registerNetworkListener(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Takes an initial snapshot; the callback registered below keeps the flag current after that.
    networkConnected = connectivityManager.activeNetworkInfo?.isConnected == true
    connectivityManager.registerNetworkCallback(
        NetworkRequest.Builder().build(),
        object : ConnectivityManager.NetworkCallback() {
            // The networks that are up: losing one while another is up leaves the app online.
            private val networks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                networks.add(network)
                // The flag is set before listeners are notified, so a listener such as
                // networkExecutor already sees isNetworkConnected() as true.
                setNetworkConnected(true)
                networkCallbacks.forEach { it.invoke(true) }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                networks.remove(network)
                // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular in the
                // set, so the app stays online and listeners receive true.
                setNetworkConnected(networks.isNotEmpty())
                networkCallbacks.forEach { it.invoke(networks.isNotEmpty()) }
            }
        }
    )
}

/**
 * Catches every Throwable, Errors included, and never rethrows. It logs the message (the text
 * "null" when the throwable has none) and then runs fallback.
 */
fun safeRun(fallback: () -> Unit = {}, action: () -> Unit) {
    try {
        action.invoke()
    } catch (e: Throwable) {
        e.printStackTrace()
        logInfo(e.message.toString())
        fallback.invoke()
    }
}

fun String.isInvalidValue() = !isValidValue()

/**
 * An absent key and an empty value both come back as "", so both fail isValidValue in the same
 * way.
 */
fun getConfig(key: String) = config[key] ?: ""

/**
 * On the first launch nothing is stored yet, so Adjust is asked for attribution and adid
 * asynchronously and uniqueId stays empty until that callback fires. Later launches read the saved
 * value instead.
 */
fun initUniqueId(context: Context) {
    val sp = getPrefs(context)
    if (!sp.contains("sdkx_uniqueId")) {
        Adjust.getAttribution { logAttribution(it) }
        Adjust.getAdid { adid -> saveUniqueId(sp, adid) }
    } else {
        uniqueId = sp.getString("sdkx_uniqueId", "")!!
    }
}

fun saveUniqueId(prefs: SharedPreferences, adid: String?) {
    logInfo("adjust adid $adid")
    // A null or empty adid is replaced by a random UUID, so the saved id is never empty.
    // Persisting it means later launches reuse the same id.
    uniqueId = if (adid.isNullOrEmpty()) {
        UUID.randomUUID().toString()
    } else {
        adid
    }
    SdkX.instance.setUserProperty(EventEndPoint.YF, "adjust_id", uniqueId)
    prefs.edit {
        putString("sdkx_uniqueId", uniqueId)
    }
}

/**
 * Link spans are replaced only for non-mainland builds. A build counts as mainland when its
 * channel is neither of the two overseas names, or when no account is configured, and the channel
 * is not "mi". Example: channel "Google Play" with sdkX_account set is not mainland, so spans are
 * replaced. Channel "mi" is never mainland.
 */
fun PrivatePolicyDialog.Builder.setupPolicyDialog() {
    val hasAccount = getConfig("sdkX_account").isValidValue()
            || (getConfig("sdkX_custom_account").isValidValue()
            && getConfig("sdkX_custom_email").isValidValue())
    val isMainland =
        (SdkX.instance.channel !in listOf("Google Play", overseaChannel) || !hasAccount)
                && SdkX.instance.channel != "mi"
    if (!isMainland) {
        setUrlSpanReplacer { span ->
            object : URLSpan(span.url) {
                private var lastClickTime = 0L

                override fun onClick(widget: View) {
                    val cur = SystemClock.elapsedRealtime()
                    // A 500 ms debounce: a click that comes within that window of the last handled
                    // click is ignored. lastClickTime is kept per span and starts at 0, so the
                    // first click always passes.
                    if (cur - lastClickTime > 500L) {
                        if (widget.context is Activity) {
                            val activity = widget.context as Activity
                            if (span.url.contains("term")) {
                                SdkX.instance.showTerms(activity)
                            } else {
                                SdkX.instance.showPrivatePolicy(activity)
                            }
                        } else {
                            // Without an Activity context, the built-in WebView dialog is posted
                            // to the main thread instead. It shows the privacy policy unless the
                            // URL contains "term".
                            showPolicyDialogAsync(widget.context, !span.url.contains("term"))
                        }
                        lastClickTime = SystemClock.elapsedRealtime()
                    }
                }
            }
        }
    }
    // Shown whether or not the spans were replaced.
    show()
}

/**
 * Builds a full-screen dialog holding a WebView of the policy builder's HTML, with a close button
 * in the top-right corner.
 */
private fun showPolicyDialog(context: Context, isPrivacy: Boolean) {
    val frameLayout = FrameLayout(context)
    val isZhibo = SdkX.instance.channel == "zhibo"
    val style = if (isZhibo) {
        val identifier = context.resources.getIdentifier(
            "ZhiboFullScreenDialog",
            "style",
            context.packageName
        )
        // getIdentifier returns 0 when the app defines no such style, so the default full-screen
        // style is used instead.
        if (identifier == 0) R.style.SdkX_FullScreenDialog else identifier
    } else {
        R.style.SdkX_FullScreenDialog
    }
    // Both branches produce an AppCompatDialog, since the androidx AlertDialog extends it, so
    // dismissDialog accepts either one.
    val dialog = if (isZhibo) {
        AppCompatDialog(context, style).apply {
            setContentView(frameLayout)
        }
    } else {
        AlertDialog.Builder(context, style)
            .setView(frameLayout)
            .create()
    }
    val webView = WebView(context)
    val builder = EwPolicySDK.newPolicyDialogBuilder(context)
        .setMode(if (isPrivacy) PolicyContentBuilder.PRIVACY_POLICY else PolicyContentBuilder.TERMS_OF_SERVICE)
    var isAccountSet = true
    // Here the region depends on the channel alone, not on account settings or the "mi" channel.
    val isMainland = SdkX.instance.channel !in listOf("Google Play", overseaChannel)
    if (getConfig("sdkX_account").isValidValue()) {
        // valueOf requires the configured text to match an enum constant name exactly; any other
        // value throws IllegalArgumentException.
        builder.setAccount(EwPolicySDK.PolicyAccount.valueOf(getConfig("sdkX_account")))
    } else if (getConfig("sdkX_custom_account").isValidValue()
        && getConfig("sdkX_custom_email").isValidValue()
    ) {
        builder.setAccount(
            if (isMainland) EwPolicySDK.PolicyAccount.MAINLAND_CHINA
            else EwPolicySDK.PolicyAccount.GP_IXTAFEN
        )
        builder.setCustomAccount(
            getConfig("sdkX_custom_account"),
            getConfig("sdkX_custom_email"),
            isMainland
        )
    } else {
        isAccountSet = false
    }
    // Reached only when neither an explicit account nor a complete custom account/email pair is
    // configured. The default account is then picked by region.
    if (!isAccountSet) {
        builder.setAccount(
            if (isMainland) EwPolicySDK.PolicyAccount.MAINLAND_CHINA
            else EwPolicySDK.PolicyAccount.GP_IXTAFEN
        )
        logInfo("policy account not set, default value used")
    }
    webView.loadDataWithBaseURL(
        null,
        builder.build(),
        "text/html; charset=utf-8",
        "utf-8",
        null
    )
    frameLayout.addView(
        webView,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    )

    val closeBtn = ImageButton(context)
    closeBtn.setBackgroundResource(R.drawable.sdkx_close)
    closeBtn.setOnClickListener { dismissDialog(dialog, it) }
    val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )
    params.gravity = Gravity.TOP or Gravity.RIGHT
    // Converts 16 dp to pixels; for example, a density of 2.75 gives 44 px. The right margin
    // reuses the same value.
    params.topMargin = (16 * context.resources.displayMetrics.density).toInt()
    params.rightMargin = params.topMargin
    frameLayout.addView(closeBtn, params)
    dialog.show()
}

fun showPolicyDialogAsync(context: Context, isPrivacy: Boolean) {
    // Posting to the main executor lets callers invoke this from any thread.
    ContextCompat.getMainExecutor(context).execute {
        showPolicyDialog(context, isPrivacy)
    }
}

private fun dismissDialog(dialog: AppCompatDialog, view: View) {
    dialog.dismiss()
}

/**
 * Returns the Base64 SHA digest of each signing certificate, sorted and joined by spaces, so the
 * result does not depend on the order in which certificates are returned. Each entry ends with the
 * newline that Base64.DEFAULT appends. If the package lookup fails, the result is an empty string.
 */
private fun getSignatureHash(context: Context): String {
    val list = ArrayList<String>()
    try {

        var signatures = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNATURES
        ).signatures
        // When the legacy signatures field is empty on Android P or later, the signers come from
        // signingInfo instead.
        if (signatures.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = context
                .packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
            signatures = signingInfo.apkContentsSigners
        }
        signatures?.forEach {
            val messageDigest = MessageDigest.getInstance("SHA")
            messageDigest.update(it.toByteArray())
            val sha1 = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT)
            list.add(sha1)
        }
        list.sort()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return list.joinToString(" ")
}

fun reportProperty(key: String, value: Any) {
    // first_channel goes through DataAgent.userSetOnce; every other key goes through userSet.
    if (key == "first_channel") {
        DataAgent.userSetOnce(mapOf(key to value))
    } else {
        DataAgent.userSet(mapOf(key to value))
    }
}

/**
 * Returns the cached connectivity flag. When offline, it posts the network dialog to the UI thread
 * and returns false at once, without waiting for the dialog.
 */
fun isNetworkAvailable(activity: Activity): Boolean {
    if (!isNetworkConnected()) {
        activity.runOnUiThread {
            showNetworkDialog(activity)
        }
        return false
    }
    return true
}

private fun showNetworkDialog(activity: Activity) {
    EwPolicySDK.networkDialogBuilder(activity).show()
}

/**
 * Mirrors the resume hooks. initAdjust calls it when the activity is already resumed, because
 * lifecycle callbacks registered that late would miss that onResume.
 */
fun resumeSdks(context: Context) {
    if (getConfig("sdkX_adjustId").isValidValue()) {
        Adjust.onResume()
    }
    if (getConfig("sdkX_umengId").isValidValue()) {
        MobclickAgent.onResume(context)
    }
}

/**
 * Calls the hidden SystemProperties.get through reflection. Any failure, such as a missing class
 * or method, yields an empty string.
 */
fun getSystemProperty(key: String): String {
    return try {
        val clazz = Class.forName("android.os.SystemProperties")
        val getMethod = clazz.getMethod("get", String::class.java)
        getMethod.invoke(null, key).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

private fun isFlagSet(key: String): Boolean {
    val prop = getSystemProperty(key).lowercase()
    return prop in listOf("1", "true", "on")
}

/**
 * An empty value and the placeholder "dummy" both count as unset.
 */
fun String.isValidValue(): Boolean {
    return isNotEmpty() && this != "dummy"
}

/**
 * The ".ads" preferences file holds both sdkx_uniqueId and hasSetChannel.
 */
fun getPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(".ads", Context.MODE_PRIVATE)
}

fun initAdjust(context: Context, onAttributionCallback: ((AdjustAttribution) -> Unit)? = null) {
    if (getConfig("sdkX_adjustId").isValidValue()) {
        // The sandbox flag chooses the environment, and either debug flag turns on verbose Adjust
        // logging.
        val env = if (sandboxEnabled) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(context, getConfig("sdkX_adjustId"), env)
        if (sandboxEnabled || logEnabled) {
            config.setLogLevel(LogLevel.VERBOSE)
        }
        getConfig("sdkX_adjustTracker").takeIf { it.isValidValue() }?.let {
            config.setDefaultTracker(it)
        }
        // The caller's callback runs first. The attribution is then either reported now or
        // stashed, and DataAgent.attributeUser is called in both cases.
        config.setOnAttributionChangedListener {
            onAttributionCallback?.invoke(it)
            // Before the data agent is ready the attribution is kept and reported on init
            if (attributionReady) {
                if (!TextUtils.isEmpty(it.trackerName)) {
                    SdkX.instance.setUserProperty(
                        EventEndPoint.YF,
                        "adjust_tracker_name",
                        it.trackerName
                    )
                }
            } else {
                lastAttribution = it
            }
            DataAgent.attributeUser(it.network, it.trackerName)
        }
        getConfig("sdkX_facebookId").takeIf { it.isValidValue() }?.let {
            config.setFbAppId(it)
        }
        Adjust.initSdk(config)
    }
    // Runs even when Adjust is not configured, so the Umeng lifecycle hooks are still registered.
    registerCallbacks(context.applicationContext as Application)
    // Applies only when the context is an AppCompatActivity that is already in the RESUMED state.
    if (context is AppCompatActivity && context.lifecycle.currentState == Lifecycle.State.RESUMED) {
        resumeSdks(context)
    }
}

/**
 * Runs in a fixed order: the unique id is loaded or requested first, then device ids and remote
 * config when withDeviceInfo is set, then Umeng preInit. Restriction callbacks are added only when
 * requested and the app is not single-activity, and the data agent is started last.
 */
fun init(application: Application, withDeviceInfo: Boolean = true, restrictionCallbacks: Boolean = false, initYf: Boolean = true) {
    initUniqueId(application)
    if (withDeviceInfo) {
        AdjustImei.readImei()
        AdjustOaid.readOaid()
        val settings = RemoteConfigSettings.Builder()
            .setAutoUpdateModeEnabled(true)
            .build()
        UMRemoteConfig.getInstance().setConfigSettings(settings)
    }
    getConfig("sdkX_umengId").takeIf { it.isValidValue() }?.let {
        UMConfigure.preInit(application, it, SdkX.instance.channel)
    }
    if (restrictionCallbacks && getConfig("sdkX_single_activity").toBoolean().not()) {
        registerRestrictionCallbacks(application)
    }
    if (initYf) {
        // When the manifest lacks APP_STORE metadata, the data agent receives the application
        // wrapped in ApplicationWrapper.
        initYfDataAgent(if (isNoAppStore(application)) {
            ApplicationWrapper(application)
        } else {
            application
        })
    }
}

fun initUmeng(context: Context) {
    if (getConfig("sdkX_umengId").isValidValue()) {
        // Umeng init runs on a new background thread, with the push secret passed as null when it
        // is unset.
        thread {
            UMConfigure.submitPolicyGrantResult(context, true)
            UMConfigure.init(
                context,
                getConfig("sdkX_umengId"),
                SdkX.instance.channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                getConfig("sdkX_umengPushSecret").takeIf { it.isValidValue() }
            )
        }
    }
}

fun initYfDataAgent(context: Context) {
    if (logEnabled || sandboxEnabled) {
        DataAgent.setDebug(true)
    }
    DataAgent.init(context, object : InitCallback {
        override fun onSuccess() {
            logInfo("YFDataAgent onInitSuccess")
            // Flipping this flag first means attribution updates arriving after this point are
            // reported directly instead of being stashed.
            setAttributionReady(true)
            lastAttribution?.run {
                if (!TextUtils.isEmpty(trackerName)) {
                    SdkX.instance.setUserProperty(
                        EventEndPoint.YF,
                        "adjust_tracker_name",
                        trackerName
                    )
                }
            }
            // The flag is written before the properties are set, so first_channel and
            // latest_channel are both set to the current channel only on the first successful init
            // per install. The signature hash below is sent on every success.
            if (!getPrefs(context).getBoolean("hasSetChannel", false)) {
                getPrefs(context).edit {
                    putBoolean("hasSetChannel", true)
                }
                SdkX.instance.run {
                    setUserProperty(EventEndPoint.YF, "first_channel", channel)
                    setUserProperty(EventEndPoint.YF, "latest_channel", channel)
                }
            }
            SdkX.instance.setUserProperty(EventEndPoint.YF, "sign_hash", getSignatureHash(context))
        }

        override fun onError(errorMsg: String) {
            logError("YFDataAgent onInitFailed $errorMsg")
        }
    })
}

private fun isNoAppStore(context: Context): Boolean {
    val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    // True when there is no metadata bundle, or when APP_STORE is missing or not stored as a
    // string, since Bundle.getString returns null in both cases.
    return metaData == null || metaData.getString("APP_STORE") == null
}

fun getCurrentActivity() = currentActivity

fun isAttributionReady() = attributionReady

fun isLogEnabled() = logEnabled

fun isNetworkConnected() = networkConnected

fun getUniqueId() = uniqueId

// Tracks the current activity, skipping activities of ad and third-party SDKs
fun registerRestrictionCallbacks(application: Application) {
    application.registerActivityLifecycleCallbacks(object : ActivityCallbackBase() {

        // Prefix match on the class name: an activity whose class starts with any listed prefix is
        // ignored, and the current activity stays the last app activity seen.
        private val exclusions = listOf(
            "com.bytedance", "com.mbridge", "com.anythink", "cn.com.chinatelecom", "cn.m4399",
            "com.kwad", "com.qq", "com.ss.android", "com.tencent", "com.huawei", "com.baidu",
            "com.google", "com.android", "com.applovin", "com.chartboost", "com.inmobi", "com.facebook",
            "com.vungle", "com.smaato", "com.adcolony", "com.ironsource", "com.fyber", "com.unity3d",
            "com.alxad", "com.amazon", "net.pubnative.lite", "sg.bigo.ads", "io.bidmachine", "com.mobilefuse"
        )

        private fun checkActivity(activity: Activity) {
            val name = activity.javaClass.name
            if (exclusions.none { name.startsWith(it) }) {
                setCurrentActivity(activity)
            }
        }

        // Checking on create, start and resume keeps the current activity up to date even when an
        // earlier callback was missed.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            checkActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            checkActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            checkActivity(activity)
        }

    })
}

fun setCurrentActivity(activity: Activity) {
    currentActivity = activity
}

fun setAttributionReady(ready: Boolean) {
    attributionReady = ready
}

fun setNetworkConnected(connected: Boolean) {
    networkConnected = connected
}

fun setInitialized(newValue: Boolean) {
    initialized = newValue
}

private fun logAttribution(attribution: AdjustAttribution?) {
    // A null attribution from Adjust is ignored.
    attribution ?: return
    DataAgent.attributeUser(attribution.network, attribution.trackerName)
}

/**
 * There is no removal: each callback added here runs on every onAvailable and onLost for the life
 * of the process.
 */
fun addNetworkCallback(callback: (Boolean) -> Unit) {
    networkCallbacks.add(callback)
}

private fun registerLifecycleObserver(context: Context) {
    // Observes the whole process lifecycle rather than a single activity.
    ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleObserver())
}
