package app.tracking

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import app.datastore.DataCache
import app.datastore.EventUploader
import app.datastore.V3Database
import com.zenratra.sdk.dataacqu.utils.CacheHolder
import com.zenratra.sdk.dataacqu.utils.ConfigUtils
import com.zenratra.sdk.dataacqu.utils.DbCacheUtil
import com.zenratra.sdk.dataacqu.utils.FidUtils
import com.zenratra.sdk.dataacqu.utils.NetworkStateHelper
import com.zenratra.sdk.dataacqu.utils.RegistrationReporter
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.CollectionServer
import servers.SntpServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** The agent's process-wide state, reset between tests, and the local servers it talks to. */
object TrackingTestSupport {

    const val APP_ID = "app-20240601"

    /** A fresh agent state and an app whose meta-data points the agent at the two servers. */
    fun prepare(server: CollectionServer, ntp: SntpServer): Application {
        reset()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = Bundle().apply {
            putString("EAS_APP_ID", APP_ID)
            putString("EAS_SERVER_URL", server.url())
            putString("EAS_NTP_SERVER", ntp.host())
        }
        return app
    }

    /** Clears what the agent keeps for the whole process. */
    fun reset() {
        // Robolectric's JVM has no default handler, so the agent's crash reporter would exit.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        }
        EventUploader.instance?.run { timer?.cancel(); executor.shutdown() }
        DbCacheUtil.instance?.executor?.shutdown()
        DataAgent.sharedInstance = null
        DataAgent.appContext = null
        DataAgent.initialized = false
        DataAgent.instances.clear()
        DataAgent.lifecycleTracker = null
        DataAgent.requested = false
        DataAgent.launchSent = false
        AppCache.instances.clear()
        SdkConfig.instance = null
        SdkConfig.maxEventsPerBatch = 50
        SdkConfig.ntpServers = TrackerEndpoints.ntpServers
        EventUploader.instance = null
        EventUploader.started = false
        EventUploader.eventDb = null
        EventUploader.v3Db = null
        EventUploader.canSendV5 = true
        EventUploader.canSendV3 = true
        DataCache.instance = null
        DataCache.lastEventId = null
        DataCache.lastUserId = null
        V3Database.instance = null
        CacheHolder.cache = null
        DbCacheUtil.instance = null
        NetworkStateHelper.instance = null
        TimeSyncManager.instance = null
        FidUtils.fetchingFid = false
        ConfigUtils.configLoaded = false
        RegistrationReporter.regInProgress = false
    }

    /** Plays the system's part: a registered network callback hears that the network is up. */
    fun deliverNetwork(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    /** The server answers the first request of this kind ("fid", "v3data", ...) with 500, then as before. */
    fun failOnce(server: CollectionServer, kind: String) {
        val failed = AtomicBoolean()
        server.server.removeContext("/")
        server.server.createContext("/") { exchange ->
            if (exchange.requestURI.path.contains("/$kind/") && failed.compareAndSet(false, true)) {
                exchange.sendResponseHeaders(500, -1)
                exchange.close()
            } else {
                server.handle(exchange)
            }
        }
    }

    /** Waits, at most 10 s, for work on the agent's own threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until every record handed to the uploader is stored. */
    fun waitForSaves() {
        val executor = EventUploader.getInstance().executor
        waitFor("saves") { executor.completedTaskCount == executor.taskCount }
    }

    /** Lets the main looper run its due and delayed work, such as a scheduled flush. */
    fun idle(seconds: Long = 1) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }
}
