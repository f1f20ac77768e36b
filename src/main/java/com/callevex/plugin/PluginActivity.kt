/*
 * Hosts a Cocos2d-x game as an Android activity and implements the Api interface that script code
 * reaches through Plugin, sending native events back into JavaScript. Every script-bound call
 * (emitEvent, evalCmd, evalString, sendMessage) is queued onto the GL thread with queueEvent
 * before Cocos2dxJavascriptJavaBridge.evalString runs it. onCreate sets up preferences, the
 * YFTrack and FirebaseTrack trackers, an ad listener wrapped per channel, and the SDK launch flow.
 * The launch flow's success callback accepts the policy, runs any pendingAction left by
 * showPolicyDialog and resumes Cocos2dxHelper. Ads go to getAds(); purchases and asset packs go to
 * iap and playAssetManager, which exist only on the Google Play channel.
 */
package com.callevex.plugin

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.edit

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.ads.safeRun
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.getAds
import com.ixtafen.sdkx.getSdkX
import com.google.android.play.core.review.ReviewManagerFactory
import com.umeng.analytics.game.UMGameAgent

import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale

import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxHelper
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge

/**
 * Also receives stream volume changes from AudioStreamVolumeObserver and passes volume-up to
 * script as the same vol+ event that the hardware key produces.
 */
class PluginActivity :
    Cocos2dxActivity(),
    Api,
    AudioStreamVolumeObserver.OnAudioStreamVolumeChangedListener {

    /**
     * White full-screen view that addOverlay lays over the game in onPostCreate; it stays until
     * script calls removeOverlay.
     */
    var overlay: View? = null
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so the charge event
     * only reaches script while the activity is started.
     */
    var receiver: BroadcastReceiver? = null
    /**
     * Set in onResume and not cleared anywhere in this class; the launch-flow success path reads
     * it and calls Cocos2dxHelper.onResume only while it is still false.
     */
    var resumed = false
    /**
     * Mirrors isAcceptPolicy2 in the .ads preferences: read in onCreate, set when the launch flow
     * succeeds, and consulted by showPolicyDialog.
     */
    var isPolicyAccept = false
    var deviceId = ""
    var audioStreamVolumeObserver: AudioStreamVolumeObserver? = null
    /**
     * Loaded from the firstTime key of .misc; nothing in this class writes the key back.
     */
    var firstTime = true
    /**
     * A single slot called from onActivityResult for every result, whatever the request code, so
     * the code that sets it must filter codes itself.
     */
    var resultCallback: ((Int, Int, Intent?) -> Unit)? = null
    /**
     * Assigned in onCreate; ad callbacks and Api methods that run before that point would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var yfTrack: YFTrack
    lateinit var firebaseTrack: FirebaseTrack
    private lateinit var miscPrefs: SharedPreferences
    /**
     * Set only on the Google Play channel; while it is null, the purchase methods do nothing and
     * queryPurchaseHistory returns an empty string.
     */
    var iap: Iap? = null
    var playAssetManager: PlayAssetManager? = null

    /**
     * One-shot flag: showInterstitial(true) sets it, and the next interstitial onAdShown clears it
     * and sends a single Adjust event.
     */
    var interstitialReward = false

    override var isRealNameValid = true

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the posted toasts and finish calls run there.
     */
    val handler = Handler()

    /**
     * Filled lazily from name_blacklist.csv by checkName and emptied in onTrimMemory at
     * TRIM_MEMORY_BACKGROUND, so the next checkName reads the file again.
     */
    private var blackList: List<String> = emptyList()

    /**
     * Names that checkName accepts at once, before any emoji or blacklist check.
     */
    private val okNames = arrayListOf("eyewindtester", "ewtester", "ewtester_a", "ewtester_b")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On the mi channel the frame is tinted so that the bottom padding reserved for the banner
        // has a fill colour; the padding equals the ad banner height, as in addBannerPlaceholder.
        if (getChannel() == "mi") {
            mFrameLayout.setBackgroundColor(Color.parseColor("#a0be73"))
        }
        mFrameLayout.setPadding(0, 0, 0, getAds().bannerHeight)

        // Registers this activity as the Api implementation, so script calls through Plugin reach
        // it from here on.
        Plugin.setApi(this)
        miscPrefs = getSharedPreferences(".misc", MODE_PRIVATE)
        firstTime = miscPrefs.getBoolean("firstTime", true)
        yfTrack = YFTrack()
        firebaseTrack = FirebaseTrack(this, miscPrefs, yfTrack)
        audioStreamVolumeObserver = AudioStreamVolumeObserver(this)
        deviceId = DeviceIdUtils.getDeviceId(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                emitEvent("charge")
            }
        }
        // Back-key presses on the GL view are consumed and sent to script as back/keyBack; any
        // other key returns false and falls through to default handling.
        getGLSurfaceView()?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                sendMessage("back", "keyBack")
                true
            } else {
                false
            }
        }
        // From Android P on, the game draws into the display cutout, and FLAG_LAYOUT_NO_LIMITS
        // lets the window extend past the screen decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        isPolicyAccept = getSharedPreferences(".ads", MODE_PRIVATE)
            .getBoolean("isAcceptPolicy2", false)

        // Exact string match on the SDK channel; it selects billing, asset packs, the
        // accelerometer timing, the Adjust tokens and the ad listener wrapper.
        val isGooglePlay = getChannel() == "Google Play"
        if (isGooglePlay) {
            safeRun { Cocos2dxHelper.activeAccelerometer() }
            // Billing is loaded by class name and must implement Iap and have a constructor that
            // takes PluginActivity.
            iap = Class.forName("com.brainfind.gp.Billing").getConstructor(PluginActivity::class.java).newInstance(this) as Iap
            playAssetManager = PlayAssetManager(this)
        }
        val isTopon = Utils.isToponAd()
        val listener = object : AdListener {
            override fun onAdClicked(ad: Ad) {
                if (AdType.VIDEO == ad.type) sendMessage("onRewardVideoClick", "yy_ad_reward_show")
                firebaseTrack.trackAdEvent("onAdClicked", ad)
            }

            override fun onAdClosed(ad: Ad) {
                sendMessage("onAdClosed", ad.type.toString().toLowerCase(Locale.ROOT))
                firebaseTrack.trackAdEvent("onAdClosed", ad)
            }

            override fun onAdRewarded(ad: Ad) {
                sendMessage("onReward", true.toString())
                firebaseTrack.trackAdEvent("onRewarded", ad)
            }

            override fun onAdShown(ad: Ad) {
                if (AdType.VIDEO == ad.type) {
                    // Adjust event tokens differ by channel; Google Play builds send no
                    // video-shown Adjust event.
                    if (!isGooglePlay) onAdjustEvent("kblcsb")
                    onUmengEvent("yy_all_ad_reward_time")
                    sendMessage("onRewardVideoShow", "yy_ad_reward_show")
                } else if (AdType.INTERSTITIAL == ad.type) {
                    if (interstitialReward) {
                        interstitialReward = false
                        onAdjustEvent(if (isGooglePlay) "s020x0" else "exv0it")
                    }
                    onUmengEvent("yy_all_ad_popup_time")
                    sendMessage("onPopupAdShow", "yy_ad_popup_show")
                }
                firebaseTrack.trackAdEvent("onAdShow", ad)
                // In TopOn mode, revenue is also reported at show time whenever the ad carries a
                // revenue value, through the same onAdRevenue path.
                if (isTopon) {
                    ad.revenue?.run {
                        onAdRevenue(ad)
                    }
                }
            }

            override fun onAdFailedToLoad(ad: Ad, e: Exception) {
                super.onAdFailedToLoad(ad, e)
            }

            override fun onAdFailedToShow(ad: Ad, e: Exception) {
                firebaseTrack.trackAdEvent("onAdError", ad)
            }

            override fun onAdLoaded(ad: Ad) {
            }

            override fun onAdRequest(ad: Ad) {
                super.onAdRequest(ad)
            }

            override fun onAdRevenue(ad: Ad) {
                yfTrack.trackAdEvent("ad_revenue", ad)
            }
        }
        when {
            // Order matters: a Google Play build gets GpEventTrackWrapAdAdapter even when isTopon
            // is also true, a TopOn build gets ToponRevenueTrackWrapAdAdapter, and the bare
            // listener is used only when neither applies.
            isGooglePlay -> {
                getAds().setAdListener(GpEventTrackWrapAdAdapter(miscPrefs, listener))
            }
            isTopon -> {
                getAds().setAdListener(ToponRevenueTrackWrapAdAdapter(this, listener))
            }
            else -> {
                getAds().setAdListener(listener)
            }
        }

        // TopOn builds pass an explicit action list (policy, permissions, login) and other builds
        // pass null; the callback gets the action the flow ended on and whether it succeeded.
        getSdkX().launchFlow(this, if (isTopon) listOf(LaunchAction.SHOW_POLICY, LaunchAction.CHECK_PERMISSIONS, LaunchAction.LOGIN) else null) { action, success ->
            when {
                success -> {
                    UMGameAgent.init(this)
                    // Runs the scene load queued by showPolicyDialog and then clears it, so it
                    // runs at most once.
                    pendingAction?.run()
                    pendingAction = null
                    if (!isPolicyAccept) {
                        isPolicyAccept = true
                        getSharedPreferences(".ads", MODE_PRIVATE)
                            .edit()
                            .putBoolean("isAcceptPolicy2", true)
                            .apply()
                    }
                    // Builds outside Google Play turn on the accelerometer only here, after the
                    // flow succeeds, and resume the Cocos helper if onResume has not yet run.
                    if (!isGooglePlay) {
                        safeRun { Cocos2dxHelper.activeAccelerometer() }
                        if (!this.resumed) {
                            Cocos2dxHelper.onResume()
                        }
                    }
                    yfTrack.trackAutoEvent(this)
                }
                else -> {
                    // A permission failure shows a toast, opens this app's settings page and
                    // finishes at once; a real-name failure shows a toast after 200 ms and
                    // finishes 1000 ms later; any other failed action finishes immediately.
                    var errMsg = ""
                    if (action == LaunchAction.CHECK_PERMISSIONS) {
                        Toast.makeText(
                            this,
                            "\u5e94\u7528\u7f3a\u5c11\u8fd0\u884c\u5fc5\u987b\u7684\u6743\u9650\uff01\u8bf7\u70b9\u51fb\"\u5e94\u7528\u6743\u9650\"\uff0c\u6253\u5f00\u6240\u9700\u8981\u7684\u6743\u9650\u3002",
                            Toast.LENGTH_LONG
                        ).show()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    } else if (action == LaunchAction.CHECK_REAL_NAME) {
                        errMsg = "\u6682\u4e0d\u4f9b\u672a\u6210\u5e74\u7528\u6237\u4f7f\u7528\uff0c\u5c06\u9000\u51fa\u6e38\u620f"
                    }
                    if (errMsg.isEmpty()) {
                        finish()
                    } else {
                        handler.postDelayed({
                            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
                            handler.postDelayed({ finish() }, 1000)
                        }, 200)
                    }
                }
            }
        }
        trackEvent(miscPrefs)
    }

    /**
     * Loads the main scene through evalString, with a 2500 ms delay on the jrtt channel and
     * immediately on every other channel.
     */
    private fun loadScene() {
        if (getChannel() == "jrtt") {
            handler.postDelayed({ evalString("cc.director.loadScene('main');") }, 2500)
        } else {
            evalString("cc.director.loadScene('main');")
        }
        log("loadScene")
    }

    /**
     * In TopOn mode only: records the first launch time and sends one Adjust event the first time
     * Utils.isNextDay(time) is true, with hasTrackNextDay keeping it from repeating.
     */
    private fun trackEvent(miscPrefs: SharedPreferences) {
        if (Utils.isToponAd()) {
            // A stored 0 means no start time yet; the current time is saved and also used, so the
            // first launch becomes the reference point.
            val time = miscPrefs.getLong("startTime", 0L).run {
                if (this == 0L) {
                    System.currentTimeMillis().also { time ->
                        miscPrefs.edit {
                            putLong("startTime", time)
                        }
                    }
                } else {
                    this
                }
            }
            if (!miscPrefs.getBoolean("hasTrackNextDay", false)) {
                if (Utils.isNextDay(time)) {
                    miscPrefs.edit {
                        putBoolean("hasTrackNextDay", true)
                    }
                    Adjust.trackEvent(AdjustEvent("1urcyo"))
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun checkName(name: String): Boolean {
        // Checks run in order: the okNames allow-list, then emoji rejection, then blacklist
        // matching on the trimmed, lower-cased name.
        if (okNames.contains(name)) {
            return true
        }
        if (Utils.containsEmoji(name)) {
            return false
        }
        if (blackList.isEmpty()) {
            InputStreamReader(assets.open("name_blacklist.csv"), Charsets.UTF_8).use { reader ->
                blackList = reader.readLines().map { it.trim() }
            }
        }
        val normalized = name.trim().lowercase(Locale.ROOT)
        // A name shorter than two characters is checked whole, because the substring loop below
        // only covers lengths of two and up.
        if (normalized.length < 2) {
            return !blackList.contains(normalized)
        }
        // Reject the name if any substring of two or more characters is blacklisted
        for (length in 2..normalized.length) {
            // For "abcd" this checks ab, bc, cd, abc, bcd and abcd, which is n(n-1)/2 = 6 lookups;
            // each lookup is a linear search of blackList.
            for (start in 0..normalized.length - length) {
                if (blackList.contains(normalized.substring(start, start + length))) {
                    return false
                }
            }
        }
        return true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Keeps the display awake while the game runs; the overlay is added after creation, so
        // addContentView places it above the GL view.
        getGLSurfaceView().keepScreenOn = true
        addOverlay()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        // Paired with stop and unregister in onStop; the !! relies on onCreate having created the
        // observer.
        audioStreamVolumeObserver!!.start(this)
        registerReceiver(receiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
    }

    override fun onStop() {
        super.onStop()
        audioStreamVolumeObserver!!.stop()
        try {
            // An exception here, for example from a receiver that was never registered, is
            // swallowed so that onStop completes.
            unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only at TRIM_MEMORY_BACKGROUND is the blacklist dropped; checkName reloads it on its
        // next use.
        if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            try {
                blackList = emptyList()
            } catch (e: Exception) {
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The event is sent and the key still goes to super, so the system volume change still
            // happens.
            emitEvent("vol+")
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again on every focus gain, so the bars hide again after
        // dialogs or swipes bring them back.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    override fun onAudioStreamVolumeChanged(volumeUp: Boolean) {
        if (volumeUp) {
            emitEvent("vol+")
        }
    }

    /**
     * While the policy is unaccepted, this returns true and queues a main-scene load for the
     * launch flow's success path; the isFinishOrDestroyed check skips the load if the activity is
     * gone by then.
     */
    override fun showPolicyDialog(): Boolean {
        if (!isPolicyAccept) {
            pendingAction = Runnable {
                if (!Utils.isFinishOrDestroyed(this)) {
                    evalCmd("cc.director.loadScene('main')")
                }
            }
            return true
        }
        return false
    }

    override fun share() {
        val text = resources.getString(R.string.share_content)
        val shareIntent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(shareIntent)
    }

    override fun getAbParam(key: String): String {
        return ""
    }

    /**
     * Precedence: a non-empty Utils.abGroupTest for ab_ keys; then a debug system property for
     * keys ending in "on"; then FirebaseTrack's A/B value; then the remote value. For ab_layout,
     * with no test group and hasAb true, the first call persists the remote value and every call
     * returns abTestValue.
     */
    override fun getOnlineParam(key: String): String {
        if (key.startsWith("ab_")) {
            if (!TextUtils.isEmpty(Utils.abGroupTest)) return Utils.abGroupTest
        }
        if (key.endsWith("on")) {
            val property = Utils.getSystemProperty("debug.ixtafen.$key")
            if (!TextUtils.isEmpty(property)) {
                return property
            }
        }

        if (key.startsWith("ab_") && firebaseTrack.hasAb()) {
            if (!firebaseTrack.isEnterAbTest()) {
                firebaseTrack.persistAbGroup(getSdkX().getOnlineParam(key), true)
            }
            return firebaseTrack.abTestValue
        }
        return getSdkX().getOnlineParam(key)
    }

    /**
     * Returns an empty string when no asset manager exists, which is the case off Google Play.
     */
    override fun getAssetPath() = playAssetManager?.assetPath ?: ""

    override fun fetchPack() {
        playAssetManager?.fetchPack()
    }

    override fun cancelFetch() {
        playAssetManager?.cancelFetch()
    }

    override fun gotoSetting() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        // The resolveActivity check skips startActivity when no app handles the intent, avoiding
        // ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun launchUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun rate() {
        // The Play in-app review flow starts only if the review request succeeds; a failed request
        // is silently ignored.
        runOnUiThread {
            val reviewManager = ReviewManagerFactory.create(this)
            reviewManager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    reviewManager.launchReviewFlow(this, reviewInfo)
                }
            }
        }
    }

    override fun policy() {
        getSdkX().showPrivatePolicy(this)
    }

    override fun terms() {
        getSdkX().showTerms(this)
    }

    override fun isTablet(): Boolean {
        return resources.getBoolean(R.bool.tablet)
    }

    override fun exit() {
        // The SDK's exit handling runs first, and its callback then kills the process.
        getSdkX().exit(this) {
            Process.killProcess(Process.myPid())
            System.exit(0)
        }
    }

    override fun onBackPressed() {
        // super is not called, so Back never finishes the activity; script receives
        // back/onBackPressed and decides what to do.
        sendMessage("back", "onBackPressed")
    }

    override fun vibrate() {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
    }

    fun emitEvent(event: String) {
        // Runs Bridge.emitEvent with the name in quotes on the GL thread; a null GL view drops the
        // event.
        getGLSurfaceView()?.queueEvent {
            Cocos2dxJavascriptJavaBridge.evalString("Bridge.emitEvent('$event')")
        }
    }

    fun evalCmd(cmd: String) {
        (getContext() as Cocos2dxActivity).getGLSurfaceView()?.queueEvent {
            Cocos2dxJavascriptJavaBridge.evalString(cmd)
        }
    }

    fun evalString(cmd: String) {
        (getContext() as Cocos2dxActivity).getGLSurfaceView()?.queueEvent {
            Cocos2dxJavascriptJavaBridge.evalString(cmd)
        }
    }

    fun sendMessage(event: String, data: String) {
        // Drops the message when there is no Cocos context. Example: sendMessage("back",
        // "keyBack") runs cc.systemEvent.emit('back', 'keyBack') on the GL thread.
        getContext() ?: return
        getGLSurfaceView()?.queueEvent {
            val command = String.format("cc.systemEvent.emit('%s', '%s')", event, data)
            Cocos2dxJavascriptJavaBridge.evalString(command)
        }
    }

    /**
     * Set by showPolicyDialog and run at most once, by the launch flow's success callback.
     */
    var pendingAction: Runnable? = null

    /**
     * Returns the first non-loopback address that splits into four dot-separated parts, which is
     * the IPv4 form; an IPv6 address has no dots and gives one part. It returns an empty string
     * when nothing matches or a SocketException occurs.
     */
    override fun getLanIp(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val inetAddress = inetAddresses.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        val ip = inetAddress.hostAddress
                        val ipArr = ip.split("\\.".toRegex()).toTypedArray()
                        if (ipArr.size == 4) {
                            return ip
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
        }
        return ""
    }

    override fun gotoAppStore(appId: String) {
        startActivity(Utils.createToStoreIntent(this, appId))
    }

    override fun showMoreGame() {
        // The card ad shows only when FirebaseTrack enables it; hasMoreGame also requires an ad to
        // be available.
        if (firebaseTrack.hasCardAd) {
            runOnUiThread {
                IxtafenAdCard.show(this)
            }
        }
    }

    override fun hasMoreGame(): Boolean {
        return firebaseTrack.hasCardAd && IxtafenAdCard.hasAd(this)
    }

    override fun getChannel(): String {
        return getSdkX().channel
    }

    override fun getVersion(): String {
        // Falls back to 1.0.0 when the package lookup throws NameNotFoundException.
        var result = "1.0.0"
        try {
            result = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return result
    }

    override fun showVideo() {
        // Records whether an ad was ready at the moment of the call, before asking the SDK to show
        // one.
        yfTrack.trackAdCall("video", hasVideo())
        getAds().showAd(AdType.VIDEO)
    }

    override fun showInterstitial(reward: Boolean) {
        // Passing false leaves a flag that was already set unchanged; only the next interstitial
        // shown clears it.
        if (reward) {
            interstitialReward = true
        }
        yfTrack.trackAdCall("interstitial", hasInterstitial())
        getAds().showAd(AdType.INTERSTITIAL)
    }

    override fun hasVideo(): Boolean {
        return getAds().hasAd(AdType.VIDEO)
    }

    override fun hasInterstitial(): Boolean {
        return getAds().hasAd(AdType.INTERSTITIAL)
    }

    override fun onAdjustEvent(event: String) {
        Adjust.trackEvent(AdjustEvent(event))
    }

    override fun onUmengEvent(event: String) {
    }

    override fun onFirebaseEvent(event: String, keys: String, values: String) {
        firebaseTrack.onFirebaseEvent(event, keys, values)
    }

    override fun setEventParams(params: String) {
        firebaseTrack.setEventParams(params)
    }

    override fun setYFEventParams(params: String) {
        yfTrack.setEventParams(params)
    }

    override fun onYFEvent(event: String, keys: String, values: String) {
        yfTrack.onYFEvent(event, keys, values)
    }

    override fun onUmengEvent(event: String, keys: String, values: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The superclass runs first, then the single resultCallback, if one is set.
        resultCallback?.invoke(requestCode, resultCode, data)
    }

    override fun requestPermission() {

    }

    override fun checkNetwork(): Boolean {
        return getSdkX().checkNetworkAvailable(this)
    }

    override fun toast(msg: String) {
        runOnUiThread {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun language(): String {
        // The language code of the default locale, lower-cased with the ROOT locale so the result
        // does not depend on locale rules.
        return Locale.getDefault().language.lowercase(Locale.ROOT)
    }

    override fun hideNative() {
        getAds().hideNative()
    }

    override fun reportException(module: String, message: String) {

    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun feedback() {
        // Google Play uses the SDK feedback screen; other channels open an email intent, or show a
        // toast on the UI thread when no mail app handles it.
        if (getChannel() == "Google Play") {
            getSdkX().showFeedback()
        } else {
            val email = Utils.createFeedbackEmailIntent(this)!!
            if (email.resolveActivity(packageManager) != null) {
                startActivity(email)
            } else {
                runOnUiThread {
                    Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun shareImage(id: Int) {
    }

    override fun elapsedRealtime(): Float {
        // Milliseconds since boot, including deep sleep, converted to Float.
        return SystemClock.elapsedRealtime().toFloat()
    }

    override fun showAdDebugger() {
        getAds().showDebugger(this)
    }

    override fun getDLinkId(): String {
        return ""
    }

    override fun getDLinkRewardCount(): Int {
        return 1
    }

    override fun queryPurchaseHistory(): String {
        return iap?.queryPurchaseHistory() ?: ""
    }

    override fun querySkuDetails(skus: String) {
        iap?.querySkuDetails(skus)
    }

    override fun launchPurchase(sku: String) {
        iap?.launchPurchase(sku)
    }

    override fun restorePurchase() {
        iap?.restorePurchase()
    }

    override fun isToponAd(): Boolean {
        return Utils.isToponAd()
    }

    /**
     * The removal runs on the UI thread, where views must be changed; a detached overlay has a
     * null parent and is just cleared.
     */
    override fun removeOverlay() {
        if (overlay != null) {
            runOnUiThread {
                val parent = overlay?.parent as ViewGroup?
                parent?.removeView(overlay)
                overlay = null
            }
        }
    }

    private fun addOverlay() {
        // MATCH_PARENT in both directions, so the white view covers the whole content area until
        // it is removed.
        overlay = View(this).apply {
            setBackgroundColor(Color.WHITE)
            addContentView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun leaveBreadcrumb(message: String) {
    }

    override fun logEvent(event: String, keys: String, values: String) {
    }

    override fun log(msg: String) {
        Log.i("Cocos", msg)
    }

    override fun showBanner() {
        // Reserves the bottom padding before the banner is requested; hideBanner does the reverse
        // order, hiding first and then clearing the padding.
        addBannerPlaceholder()
        getAds().showAd(AdType.BANNER)
    }

    override fun showNative() {
        getAds().showAd(AdType.NATIVE)
    }

    override fun hideBanner() {
        getAds().hideBanner()
        removeBannerPlaceholder()
    }

    override fun hasBanner(): Boolean {
        return getAds().hasAd(AdType.BANNER)
    }

    override fun getRealNameRemindTime(): Int {
        // Returns 10000 when the SDK reports game time, otherwise 0.
        return if (getSdkX().isGameTime) 10000 else 0
    }

    override fun checkRealName() {
    }

    override fun showRealNameDialog() {
        // On success, regSuccess carries "1" for a manual check and "0" for an automatic one; a
        // failed manual check finishes the activity, and a failed automatic check does nothing.
        getSdkX().showRealNameAuthDialog(this) { result, isAuto ->
            when {
                result -> {
                    sendMessage("regSuccess", if (isAuto.not()) "1" else "0")
                }
                isAuto.not() -> {
                    finish()
                }
            }
        }
    }

    override fun failLevel(level: String) {
        // Level progress goes directly to UMGameAgent, which is initialised in the launch-flow
        // success callback.
        UMGameAgent.failLevel(level)
    }

    override fun finishLevel(level: String) {
        UMGameAgent.finishLevel(level)
    }

    override fun startLevel(level: String) {
        UMGameAgent.startLevel(level)
    }

    override fun addBannerPlaceholder() {
        // Padding and colour changes are posted to the UI thread, because Api calls may come from
        // other threads.
        runOnUiThread {
            if (getChannel() == "mi") {
                mFrameLayout.setBackgroundColor(Color.parseColor("#a0be73"))
            }
            mFrameLayout.setPadding(0, 0, 0, getAds().bannerHeight)
        }
    }

    override fun removeBannerPlaceholder() {
        runOnUiThread {
            mFrameLayout.setPadding(0, 0, 0, 0)
        }
    }
}
