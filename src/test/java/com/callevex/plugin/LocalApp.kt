package com.callevex.plugin

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.net.ConnectivityManager
import android.os.Bundle
import com.ixtafen.ads.config
import com.ixtafen.policy.server.RealNameAuthServer
import com.xiaomi.gamecenter.sdk.LoginValidateServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import servers.CollectionServer
import servers.SntpServer
import java.time.Duration

/**
 * The program as a run on this machine starts it: the stand-ins of the outside servers are up (once
 * a process), the app's settings point at them, then the real start runs. As on a device, the
 * process has a default handler for uncaught exceptions, the device has been up a while, has a
 * browser and a settings app (no mail app), and the network is up.
 */
class LocalApp : PluginApplication() {
    override fun onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)
        val info = shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!
        info.metaData = Bundle(info.metaData ?: Bundle()).apply {
            putString("EAS_SERVER_URL", LocalServers.collection.url())
            putString("EAS_NTP_SERVER", LocalServers.sntp.host())
        }
        val browser = ComponentName("device.browser", "device.browser.Main")
        val settings = ComponentName("device.settings", "device.settings.Main")
        shadowOf(packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
            })
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        System.setProperty("ewpolicy.authHost", LocalServers.realName.url())
        super.onCreate()
        config["sdkX_loginValidateUrl"] = LocalServers.login(config["sdkX_appId"]!!, config["sdkX_appSecret"]!!).url()
        network(true)
    }

    /** Plays the system's part: the registered network callbacks hear that the network came or went. */
    fun network(up: Boolean) {
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
    }
}

/** The local stand-ins of the outside servers, started once a process. */
object LocalServers {
    val collection by lazy { CollectionServer(0) }
    val sntp by lazy { SntpServer(0) }
    val realName by lazy { RealNameAuthServer.start() }
    private var login: LoginValidateServer? = null

    fun login(appId: String, appSecret: String) = login ?: LoginValidateServer.start(appId, appSecret).also { login = it }
}
