/*
 * Implements SdkXComponent as a singleton for the mi channel. init loads config, registers a
 * network listener and starts the bundled SDKs, and tracking calls are routed by EventEndPoint.
 * launchFlow turns a list of LaunchAction values into step functions that runSequence runs one
 * after another, each step finishing through a callback before the next starts. The login step
 * calls MiCommplatform.miLogin, and checkRealNameInternal then posts a signed request that either
 * completes the step or loops back into login. loginDialog, recreateDialog and policyShown are
 * shared between these callbacks and decide which dialog stays up and how ads get initialised.
 */
package com.ixtafen.ads

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import app.callback.RetryCallback
import app.tracking.DataAgent
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import feedback.FeedbackHelper
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.SdkXComponent
import com.umeng.cconfig.UMRemoteConfig
import com.umeng.commonsdk.UMConfigure
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import kotlin.concurrent.thread
import org.json.JSONObject
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import com.ixtafen.ads.getUniqueId as loadUniqueId
import com.ixtafen.ads.init as initSdks

object SdkX : SdkXComponent {
    /**
     * Returns the object itself, so callers of instance and of SdkX reach the same state.
     */
    val instance get() = this

    override val channel: String
        get() = "mi"

    override fun getUniqueId() : String {
        return loadUniqueId()
    }

    /**
     * Calls loadConfig, registerNetworkListener and the package-level init in that order; init is
     * imported as initSdks because a bare init call here would resolve to this method and recurse.
     */
    fun init(application: Application) {
        loadConfig(application)
        registerNetworkListener(application)
        initSdks(application)
    }

    override fun getOnlineParam(key: String): String {
        // Falls back to an empty string when the remote config has no value, so callers never
        // receive null.
        return UMRemoteConfig.getInstance().getConfigValue(key) ?: ""
    }

    /**
     * Only the YF endpoint stores properties, and only once isAttributionReady returns true;
     * earlier calls and other endpoints are dropped, not queued.
     */
    override fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isAttributionReady()) {
                    reportProperty(key, value)
                }
            }
            else -> {}
        }
    }

    /**
     * YF events go to DataAgent with params and are dropped until attribution is ready; ADJUST
     * events are sent at once with only the key, so params are ignored; other endpoints do
     * nothing.
     */
    override fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any>?) {
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isAttributionReady()) {
                    DataAgent.track(key, params)
                }
            }
            EventEndPoint.ADJUST -> {
                Adjust.trackEvent(AdjustEvent(key))
            }
            else -> {}
        }
    }

    /**
     * Handles every miLogin result. On code 0 the tracked dialog is closed and the account goes to
     * the real-name check, with info treated as non-null. Any other code shows a new login dialog
     * only when none is tracked or the network-retry button set recreateDialog, so repeated
     * failures do not stack dialogs.
     */
    private fun onMiLoginResult(activity: AppCompatActivity, onResult: (Boolean) -> Unit, code: Int, info: MiAccountInfo?) {
        logInfo("miLogin code:$code dialog:$loginDialog recreateDialog:$recreateDialog", true)
        when (code) {
            // 0: login succeeded
            0 -> {
                loginDialog?.dismiss()
                loginDialog = null
                checkRealNameInternal(activity, info!!, onResult)
            }
            else -> {
                if (loginDialog == null || recreateDialog) {
                    loginDialog?.dismiss()
                    recreateDialog = false
                    // Dialogs must be built on the UI thread, so the creation is posted there.
                    activity.runOnUiThread {
                        showLoginDialog(activity, onResult)
                    }
                }
            }
        }
    }

    /**
     * Runs on the main executor after the whole launch flow succeeds.
     */
    private fun onFlowFinished() {
        AdManager.markSplashSkipped(true)
    }

    private fun onExitResult(onExit: () -> Unit, code: Int) {
        // 10001: exit confirmed
        if (code == 10001) {
            onExit()
        }
    }

    /**
     * MiCommplatform shows its own exit confirmation; onExit runs only for code 10001, any other
     * code leaves the app running.
     */
    private fun exitWithConfirm(activity: Activity, onExit: () -> Unit) {
        MiCommplatform.getInstance().miAppExit(activity) { code ->
            onExitResult(onExit, code)
        }
    }

    /**
     * Starts a new miLogin while loginDialog stays set, so a further failure keeps this dialog
     * instead of opening another one.
     */
    private fun retryLogin(activity: AppCompatActivity, onResult: (Boolean) -> Unit, view: View) {
        login(activity, onResult)
    }

    private fun showIxtafenFeedback(activity: AppCompatActivity, version: String?, appId: String, appSecret: String) {
        FeedbackHelper.show(activity, version, appId, appSecret)
    }

    /**
     * Tells MiCommplatform the user agreed, then starts Umeng and Adjust and schedules ad setup.
     * Reached from showPolicy and from runSequence when no policy step ran.
     */
    private fun onPolicyAccepted(activity: AppCompatActivity) {
        MiCommplatform.getInstance().onUserAgreed(activity)
        initUmeng(activity)
        initAdjust(activity)
        AdManager.scheduleInit(activity)
    }

    /**
     * Ends the whole process, not just the activity; since the dialog ignores outside touches,
     * quitting or retrying are the only ways out.
     */
    private fun quitOnLoginDialog(view: View) {
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    /**
     * Sets recreateDialog so a further miLogin failure makes onMiLoginResult replace this network
     * dialog with the login dialog. Without a connection it only shows a toast and keeps the
     * dialog.
     */
    private fun onLoginButtonClicked(activity: AppCompatActivity, onResult: (Boolean) -> Unit, view: View) {
        if (isNetworkConnected()) {
            recreateDialog = true
            login(activity, onResult)
        } else {
            Toast.makeText(activity, "网络错误，请检查网络", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoginDialog(activity: AppCompatActivity, onResult: (Boolean) -> Unit) {
        val builder = AlertDialog.Builder(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null)
        val content: TextView = view.findViewById(R.id.content)
        view.findViewById<View>(R.id.quit).setOnClickListener { quitOnLoginDialog(it) }
        view.findViewById<View>(R.id.login).setOnClickListener { retryLogin(activity, onResult, it) }

        val dialog = builder.setView(view).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Recorded so the success path in onMiLoginResult can dismiss it and later failures can
        // reuse it.
        loginDialog = dialog
    }

    private fun quitOnNetworkError(view: View) {
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    /**
     * Set when a SHOW_POLICY step starts; runSequence reads it to decide whether onPolicyAccepted
     * still has to run.
     */
    private var policyShown = false
    /**
     * Dialog currently shown for login or network retry, null when none; read and replaced by
     * login, showLoginDialog and onMiLoginResult.
     */
    private var loginDialog: AlertDialog? = null
    private var recreateDialog = false

    /**
     * Reported in the final success callback; launchFlow overwrites it with the last requested
     * action, so an empty action list reports CHECK_GAME_TIME.
     */
    private var lastLaunchAction = LaunchAction.CHECK_GAME_TIME

    override fun showPrivatePolicy(activity: Activity) {
        showPolicyDialogAsync(activity, true)
    }

    override fun showTerms(activity: Activity) {
        showPolicyDialogAsync(activity, false)
    }

    override fun showFeedback() {
        // Feedback needs an AppCompatActivity; if the current activity is another type or null,
        // the call only logs.
        val activity = if (getCurrentActivity() is AppCompatActivity) getCurrentActivity() as AppCompatActivity else null
        if (activity == null) {
            logWarning("currentActivity is not AppCompatActivity")
            return
        }
        val appId = getConfig("sdkX_ixtafen_app_id")
        val appSecret = getConfig("sdkX_ixtafen_app_secret")
        // Both keys must pass isValidValue, otherwise no feedback UI opens.
        if (!appId.isValidValue() || !appSecret.isValidValue()) {
            logWarning("miss ixtafen_app_id or ixtafen_app_secret")
            return
        }
        val version: String? = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        activity.runOnUiThread {
            showIxtafenFeedback(activity, version, appId, appSecret)
        }
    }

    override fun exit(activity: Activity, onExit: () -> Unit) {
        activity.runOnUiThread {
            exitWithConfirm(activity, onExit)
        }
    }

    override fun checkNetworkAvailable(activity: Activity): Boolean {
        return isNetworkAvailable(activity)
    }

    /**
     * May only run during onCreate: any lifecycle state other than INITIALIZED or CREATED throws.
     * Null actions mean SHOW_POLICY then LOGIN, and permission, real-name and game-time steps map
     * to skipAction. For example, [LOGIN, SHOW_POLICY] runs login first, then the policy, and on
     * success the callback receives SHOW_POLICY. An empty list runs no step and goes straight to
     * the success branch of runSequence.
     */
    override fun launchFlow(
        activity: AppCompatActivity,
        actions: List<LaunchAction>?,
        callback: (LaunchAction, success: Boolean) -> Unit
    ) {

        if (activity.lifecycle.currentState != Lifecycle.State.CREATED
            && activity.lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw RuntimeException("can only call at onCreate")
        }

        prepareLaunch(activity)

        val launchActions = actions ?: listOf(LaunchAction.SHOW_POLICY, LaunchAction.LOGIN)
        val map = mapOf<LaunchAction, (AppCompatActivity, (Boolean) -> Unit) -> Unit>(
            LaunchAction.CHECK_PERMISSIONS to ::skipAction,
            LaunchAction.SHOW_POLICY to ::showPolicy,
            LaunchAction.LOGIN to ::login,
            LaunchAction.CHECK_REAL_NAME to ::skipAction,
            LaunchAction.CHECK_GAME_TIME to ::skipAction,
        )
        if (launchActions.isNotEmpty()) {
            lastLaunchAction = launchActions.last()
        }
        runSequence(
            launchActions.map { map[it]!! to it },
            0,
            activity,
            callback)
    }

    /**
     * The launching activity is the current one (single-activity apps register no activity
     * callbacks), and SdkLifecycleObserver follows its lifecycle.
     */
    private fun prepareLaunch(activity: AppCompatActivity) {
        setCurrentActivity(activity)
        activity.lifecycle.addObserver(SdkLifecycleObserver(activity))
    }

    /**
     * Step that reports success immediately.
     */
    fun skipAction(activity: AppCompatActivity, onResult: (Boolean) -> Unit) {
        onResult(true)
    }

    /**
     * Acceptance is read from EwPolicySDK or the local isAcceptPolicy flag; if either is set, no
     * dialog shows and onPolicyAccepted runs at once. Otherwise onRetry reports a refused grant to
     * Umeng and fails the step, while onDismiss accepts, continues the flow and stores the flag so
     * later launches skip the dialog.
     */
    fun showPolicy(activity: AppCompatActivity, onResult: (Boolean) -> Unit) {
        policyShown = true
        // 如果已经同意过，不展示政策弹窗了
        if (EwPolicySDK.isPolicyAccepted(activity) || getPrefs(activity).getBoolean("isAcceptPolicy", false)) {
            onPolicyAccepted(activity)
            onResult(true)
        } else {
            EwPolicySDK.privatePolicyDialogBuilder(activity)
                .setType(1)
                .setCallback(object : RetryCallback {
                    override fun onRetry() {
                        UMConfigure.submitPolicyGrantResult(activity, false)
                        onResult(false)
                    }

                    override fun onDismiss() {
                        onPolicyAccepted(activity)
                        onResult(true)
                        getPrefs(activity).edit {
                            putBoolean("isAcceptPolicy", true)
                        }
                    }
                })
                .setupPolicyDialog()
        }
    }

    /**
     * Recursive runner: the step at index gets a callback that moves to index + 1 on success or
     * stops with that step's action and false, so steps never overlap and nothing runs after a
     * failure. With [SHOW_POLICY, LOGIN], a refused policy reports (SHOW_POLICY, false) and login
     * is never called.
     */
    private fun runSequence(
        actions: List<Pair<(AppCompatActivity, (success: Boolean) -> Unit) -> Unit, LaunchAction>>,
        index: Int,
        activity: AppCompatActivity,
        onResult: (LaunchAction, success: Boolean) -> Unit
    ) {
        if (index < actions.size) {
            actions[index].first(activity) { success ->
                if (success) {
                    runSequence(actions, index + 1, activity, onResult)
                } else {
                    // 有一环节返回 false 直接返回 onResult(false)
                    onResult(actions[index].second, false)
                }
            }
        } else {
            // 如果用户没有主动展示过政策弹窗，因为里面会初始化广告，这里检查下初始化
            if (policyShown) {
                AdManager.scheduleInit(activity)
            } else {
                onPolicyAccepted(activity)
            }
            // Reports lastLaunchAction, not the step that just finished; the two match unless the
            // list was empty.
            onResult(lastLaunchAction, true)
            // 调用成功后回调 onFlowFinished()
            ContextCompat.getMainExecutor(activity).execute { onFlowFinished() }
        }
    }

    /**
     * Marks the user as agreed before every attempt. With a network, the miLogin result goes to
     * onMiLoginResult; without one, a network-error dialog replaces any tracked dialog and its
     * retry button checks the connection again.
     */
    fun login(activity: AppCompatActivity, onResult: (Boolean) -> Unit) {
        MiCommplatform.getInstance().onUserAgreed(activity)
        if (isNetworkConnected()) {
            MiCommplatform.getInstance().miLogin(activity) { code, info ->
                onMiLoginResult(activity, onResult, code, info)
            }
        } else {
            val builder = AlertDialog.Builder(activity)
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null)
            val content: TextView = view.findViewById(R.id.content)
            content.text = "网络错误，无法登录游戏，请检查网络后重试"
            view.findViewById<View>(R.id.quit).setOnClickListener { quitOnNetworkError(it) }
            view.findViewById<View>(R.id.login).setOnClickListener { onLoginButtonClicked(activity, onResult, it) }

            val dialog = builder.setView(view).create()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(false)
            // Replaces the login dialog whose retry brought the user here, so one dialog shows.
            loginDialog?.dismiss()
            dialog.show()
            loginDialog = dialog
        }
    }

    /**
     * Signs appId, session and uid with HMAC-SHA1 keyed by sdkX_appSecret and posts them on a
     * background thread. The step succeeds only for HTTP 200 with errcode 200 and an adult value
     * other than 409; any other reply, and safeRun's first lambda, send the user back to login on
     * the UI thread, so this path only ever delivers onResult(true).
     */
    private fun checkRealNameInternal(activity: AppCompatActivity, info: MiAccountInfo, onResult: (Boolean) -> Unit) {
        val appId = getConfig("sdkX_appId")
        val appSecret = getConfig("sdkX_appSecret")
        val session = info.sessionId
        val uid = info.uid
        // The same string is signed and sent, so any change here changes both the payload and its
        // signature.
        val body = "appId=$appId&session=$session&uid=$uid"
        val sign = hmacSha1(body, appSecret)
        thread {
            safeRun({
                activity.runOnUiThread {
                    login(activity, onResult)
                }
            }) {
                // A configured sdkX_loginValidateUrl that passes isValidValue replaces the
                // built-in endpoint.
                val url = URL(getConfig("sdkX_loginValidateUrl").takeIf { it.isValidValue() }
                    ?: "https://mis.migc.xiaomi.com/api/biz/service/loginvalidate")
                val connection = url.openConnection() as HttpsURLConnection
                val sc = SSLContext.getInstance("TLS")
                // Null key and trust managers make the TLS context use the platform defaults.
                sc.init(null, null, SecureRandom())
                connection.sslSocketFactory = sc.socketFactory
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.requestMethod = "POST"
                connection.doInput = true
                connection.doOutput = true
                connection.outputStream.writer().buffered(DEFAULT_BUFFER_SIZE).use {
                    it.write("$body&signature=$sign")
                    it.flush()
                }
                // Stays false unless every check below passes, so other HTTP codes and error
                // replies lead back to login.
                var result = false

                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    connection.inputStream.reader().buffered(DEFAULT_BUFFER_SIZE).use {
                        val content = it.readText()
                        val json = JSONObject(content)
                        // getInt throws when errcode or adult is missing, which leaves the block
                        // before result is set.
                        val errorCode = json.getInt("errcode")
                        if (errorCode == 200) {
                            val adult = json.getInt("adult")
                            logInfo("adult $adult", true)
                            result = adult != 409
                        } else {
                            logInfo("errorCode $errorCode", true)
                        }
                    }
                }
                if (result) {
                    activity.runOnUiThread {
                        onResult(true)
                    }
                } else {
                    activity.runOnUiThread {
                        login(activity, onResult)
                    }
                }
            }
        }
    }

}
