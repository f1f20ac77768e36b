/*
 * Robolectric tests that start the tracking agent against a local collection server and a local
 * SNTP server, then check what the agent stores and uploads. Each test gets fresh process state
 * from TrackingTestSupport.prepare, and tearDown stops both servers. startAgent and upload follow
 * the app's own start and flush paths. The uploaded helpers read records back from the server's v5
 * payloads: the "e" list holds events and the "u" list holds user records.
 */
package app.tracking

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import app.callbacks.InitCallback
import app.datastore.DataCache
import app.datastore.EventUploader
import app.tracking.TrackingTestSupport.APP_ID
import app.tracking.TrackingTestSupport.deliverNetwork
import app.tracking.TrackingTestSupport.idle
import app.tracking.TrackingTestSupport.waitFor
import app.tracking.TrackingTestSupport.waitForSaves
import com.zenratra.sdk.dataacqu.utils.CacheHolder
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import servers.CollectionServer
import servers.SntpServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataAgentTest {

    private lateinit var server: CollectionServer
    private lateinit var ntp: SntpServer
    private lateinit var app: Application
    /**
     * Collects the init callback's outcomes in order: "success" or the error text.
     */
    private val initResults = mutableListOf<String>()

    @Before
    fun setUp() {
        server = CollectionServer(0)
        ntp = SntpServer(0)
        app = TrackingTestSupport.prepare(server, ntp)
    }

    @After
    fun tearDown() {
        server.stop()
        ntp.stop()
    }

    /** Starts the agent as the app does (UtilsKt.initYfDataAgent), then its first activity. */
    private fun startAgent() {
        DataAgent.init(app, object : InitCallback {
            override fun onSuccess() { initResults += "success" }
            override fun onError(error: String) { initResults += error }
        })
        // The network is delivered after init because deliverNetwork only reaches callbacks that
        // are already registered.
        deliverNetwork(app)
        // The timer is captured before the activity starts, so the wait below can tell when config
        // has replaced it with a new one.
        val timerBeforeConfig = EventUploader.getInstance().timer
        Robolectric.buildActivity(Activity::class.java).setup()
        // Each condition is set by work on the agent's own threads: the synced time, a stored fid
        // for this app id, a stored registration count and a new upload timer.
        waitFor("time sync, fid, registration and config") {
            TimeSyncManager.getInstance().synced && CacheHolder.getCache().getString("__fid_$APP_ID") != null &&
                CacheHolder.getCache().getString("__reg_reo_count") != null &&
                EventUploader.getInstance().timer.let { it != null && it !== timerBeforeConfig }
        }
        // Uploads below happen only when a test asks for them.
        EventUploader.getInstance().timer.cancel()
    }

    /** Asks for an upload as the agent's flush does, and waits for its answer. */
    private fun upload() {
        waitForSaves()
        // Both last-send times are set to 0, so no earlier send counts as recent for this flush.
        DataAgent.sharedInstance.lastFlushTime = 0
        EventUploader.getInstance().lastSendTime = 0
        DataAgent.flush()
        // Running the main looper for a second lets flush work posted there run, including delayed
        // work.
        idle()
        waitFor("the upload's answer") { EventUploader.canSendV5 }
    }

    /**
     * Gathers every record of one kind across all v5 payloads the server received; a payload
     * without that list adds nothing.
     */
    private fun uploaded(kind: String) = server.v5Payloads.flatMap { payload ->
        payload.optJSONArray(kind)?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } } ?: emptyList()
    }

    /**
     * single fails unless exactly one uploaded record has this name; uploadedUser does the same
     * for a data type.
     */
    private fun uploadedEvent(name: String) = uploaded("e").single { it.optString("__event_name") == name }

    private fun uploadedUser(type: String) = uploaded("u").single { it.optString("__data_type") == type }

    @Test
    fun initAsTheAppDoesGetsDeviceIdFidTimeRegistrationAndConfig() {
        // The server's strategy sets encodeMount to 20, and the SNTP clock runs 5 s ahead, so init
        // must take its batch size and time offset from them. The offset check allows 4000 to 6000
        // ms.
        server.strategies[APP_ID] = CollectionServer.defaultStrategy().put("encodeMount", 20)
        ntp.clockOffsetMillis = 5000

        startAgent()

        assertEquals(listOf("success"), initResults)
        val did = CacheHolder.getCache().getString("__did")
        assertEquals(did, SdkConfig.getInstance().deviceId)
        // The fid stored under __fid_<appId> must be the one the server issued for this app and
        // device id.
        assertEquals(server.fids["$APP_ID/$did"], CacheHolder.getCache().getString("__fid_$APP_ID"))
        assertTrue(TimeSyncManager.getInstance().offset in 4000L..6000L)
        assertEquals(server.country, SdkConfig.getInstance().geoCountry)
        assertEquals(20, SdkConfig.maxEventsPerBatch)
    }

    @Test
    fun trackedEventsAndUserPropertiesAreStoredThenUploaded() {
        startAgent()

        DataAgent.track("level_up", mapOf("level" to 3))
        DataAgent.userSet(mapOf("vip" to true))
        DataAgent.userSetOnce(mapOf("first_channel" to "mi"))
        // The two adds to coins are stored as separate rows and summed only when read, so 5 + 7 is
        // uploaded as "12".
        DataAgent.userAdd(mapOf("coins" to 5))
        DataAgent.userAdd(mapOf("coins" to 7))
        // Attribution is stored as a setonce user record, whose props carry the network as
        // __network_name and the tracker as eas_tracker_name.
        DataAgent.attributeUser("organic", "tracker-a")
        waitForSaves()
        val store = EventUploader.getEventDb().helper
        // Before the upload, at least the launch and level_up events and five user rows are
        // waiting.
        assertTrue(store.countEvents() >= 2 && store.countUsers() >= 5)

        upload()

        // After a successful upload, both tables are empty.
        assertEquals(0, store.countEvents() + store.countUsers())
        uploadedEvent("launch")
        assertEquals(3, uploadedEvent("level_up").getJSONObject("props").getInt("level"))
        assertEquals(true, uploadedUser("user_set").getJSONObject("props").getBoolean("vip"))
        val once = uploadedUser("user_setonce").getJSONObject("props")
        assertEquals("mi", once.getString("first_channel"))
        assertEquals("organic", once.getString("__network_name"))
        assertEquals("tracker-a", once.getString("eas_tracker_name"))
        assertEquals("12", uploadedUser("user_add").getJSONObject("props").getString("coins"))
        val fid = CacheHolder.getCache().getString("__fid_$APP_ID")
        // Every uploaded record, event or user, must carry the stored fid and the device id.
        assertTrue((uploaded("e") + uploaded("u")).all { it.getString("__fid") == fid && it.getString("__did") == SdkConfig.getInstance().deviceId })
    }

    @Test
    fun aFailedUploadKeepsTheDataForTheNextTry() {
        startAgent()
        DataAgent.track("level_up", mapOf("level" to 4))
        // The port is kept so that a new server can come up at the same address for the retry.
        val port = server.server.address.port
        server.stop()

        upload()

        // With the server down, the upload fails and the batch stays in the cache under
        // data_cache_yf. The retry sends it and clears that key.
        assertNotNull(CacheHolder.getCache().getString("data_cache_yf"))
        server = CollectionServer(port)
        upload()
        assertEquals(4, uploadedEvent("level_up").getJSONObject("props").getInt("level"))
        assertNull(CacheHolder.getCache().getString("data_cache_yf"))
    }

    @Test
    fun initWithoutAnAppIdReportsTheErrorAndStartsNothing() {
        // EAS_APP_ID is removed from the meta-data before init, so init has no app id.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.remove("EAS_APP_ID")

        DataAgent.init(app, object : InitCallback {
            override fun onSuccess() { initResults += "success" }
            override fun onError(error: String) { initResults += error }
        })

        // Init reports the error text, creates no instance and starts nothing; a track call
        // afterwards must return without throwing.
        assertEquals(listOf("appId is NULL"), initResults)
        assertNull(DataAgent.sharedInstance)
        DataAgent.track("level_up", mapOf("level" to 1))
    }

    @Test
    fun anEventTrackedBeforeTimeSyncIsUploadedWithTheSyncedTime() {
        // The SNTP clock is a day ahead, and the event is tracked before any network is delivered,
        // so it is saved before the time is synced.
        ntp.clockOffsetMillis = 86_400_000
        DataAgent.init(app, null)
        DataAgent.track("early", mapOf("step" to 1))
        waitForSaves()

        deliverNetwork(app)
        waitFor("time sync and fid") {
            TimeSyncManager.getInstance().synced && CacheHolder.getCache().getString("__fid_$APP_ID") != null
        }
        upload()

        val early = uploadedEvent("early")
        // An event saved before sync is expected to carry status 3 and a time moved by the one-day
        // offset: 86,400,000 ms lies inside the 86,000,000 to 86,500,000 window.
        assertEquals(3, early.getInt("__data_status"))
        assertTrue(early.getLong("__event_ms") - System.currentTimeMillis() in 86_000_000L..86_500_000L)
    }

    @Test
    fun theServersConfigDropsDisabledAndFilteredEvents() {
        // disableEvents is a comma-separated list of names, and filteringRules is a JSON string
        // that matches on __event_name. Only launch and level_up must get through.
        server.strategies[APP_ID] = CollectionServer.defaultStrategy().put("disableEvents", "ad_click,ad_load")
            .put("filteringRules", JSONObject().put("__event_name", "debug_ping").toString())
        startAgent()

        DataAgent.track("ad_click", mapOf())
        DataAgent.track("debug_ping", mapOf())
        DataAgent.track("level_up", mapOf("level" to 2))
        upload()

        assertEquals(listOf("launch", "level_up"), uploaded("e").map { it.getString("__event_name") }.sorted())
    }

    @Test
    fun anAppDisabledByTheServerTracksNothing() {
        // With enable set to 0, the count of stored rows is taken after start-up and must not grow
        // with later track or userSet calls.
        server.strategies[APP_ID] = CollectionServer.defaultStrategy().put("enable", 0)
        startAgent()
        waitForSaves()
        val store = EventUploader.getEventDb().helper
        val stored = store.countEvents() + store.countUsers()

        DataAgent.track("level_up", mapOf("level" to 2))
        DataAgent.userSet(mapOf("vip" to true))
        waitForSaves()

        assertEquals(stored, store.countEvents() + store.countUsers())
    }

    @Test
    fun attributionSkipsUnattributedAndKeepsANullNetwork() {
        startAgent()

        // The "Unattributed" call is skipped, so the tracker-b call is the one that reaches
        // setonce, and its null network is uploaded as JSON null.
        DataAgent.attributeUser("Unattributed", "tracker-a")
        DataAgent.attributeUser(null, "tracker-b")
        upload()

        val once = uploadedUser("user_setonce").getJSONObject("props")
        assertEquals("tracker-b", once.getString("eas_tracker_name"))
        assertTrue(once.isNull("__network_name"))
    }

    /**
     * Writes one row straight into the legacy easpro_data database, opened through
     * DataCache.DbHelper, with a creation time and a JSON body.
     */
    private fun saveLegacyEvent() =
        DataCache.DbHelper(app, "easpro_data").writableDatabase.insert("event", null, ContentValues().apply {
            put("creattime", System.currentTimeMillis())
            put("__data", JSONObject().put("__event_name", "old_event").toString())
        })

    @Test
    fun legacyDataIsUploadedToV3AndItsStoreRemovedOnceEmpty() {
        saveLegacyEvent()
        startAgent()
        val uploader = EventUploader.getInstance()

        // The first trigger sends the legacy row to v3. After its answer, the second trigger finds
        // the store empty and the database file must be gone.
        EventUploader.triggerV3Send(uploader, app)
        waitFor("the v3 upload's answer") { EventUploader.canSendV3 }
        EventUploader.triggerV3Send(uploader, app)

        assertEquals("old_event", server.v3Payloads.single().getJSONArray("e").getJSONObject(0).getString("__event_name"))
        assertFalse(app.getDatabasePath("easpro_data").exists())
    }

    @Test
    fun legacyDataAnsweredWithAServerErrorIsSentAgain() {
        saveLegacyEvent()
        // The first v3data request gets a 500 and is not recorded. The second trigger must send
        // the same row again, so v3Payloads holds exactly one payload.
        TrackingTestSupport.failOnce(server, "v3data")
        startAgent()
        val uploader = EventUploader.getInstance()

        EventUploader.triggerV3Send(uploader, app)
        waitFor("the v3 upload's answer") { EventUploader.canSendV3 }
        EventUploader.triggerV3Send(uploader, app)

        waitFor("the v3 upload") { server.v3Payloads.isNotEmpty() }
        assertEquals("old_event", server.v3Payloads.single().getJSONArray("e").getJSONObject(0).getString("__event_name"))
    }

    @Test
    fun initReadsTheGeoCountryStoredUnderItsKey() {
        // Only the cache and SdkConfig are set up, and the country must come from the value stored
        // under geo_cty.
        CacheHolder.init(app)
        CacheHolder.getCache().put("geo_cty", "DE")

        SdkConfig.getInstance().init(app)

        assertEquals("DE", SdkConfig.getInstance().geoCountry)
    }

    @Test
    fun traditionalChineseIsReportedAsSuch() {
        val locale = Locale.getDefault()
        // A Traditional Chinese locale must be reported as "tw". The previous default locale is
        // restored in finally, so later tests do not run under zh-Hant-TW.
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"))
        try {
            CacheHolder.init(app)
            SdkConfig.getInstance().init(app)
        } finally {
            Locale.setDefault(locale)
        }

        assertEquals("tw", SdkConfig.getInstance().language)
    }

    @Test
    fun aCrashIsLoggedWithItsException() {
        // After init, an exception thrown on another thread must reach the agent's crash logging.
        // That logging writes an error line under the DataAgent tag that includes the stack trace,
        // so the line contains the exception message.
        DataAgent.init(app, null)

        Thread { throw IllegalStateException("crash-marker") }.apply { start(); join() }

        assertTrue(ShadowLog.getLogsForTag("DataAgent").any { it.msg.contains("crash-marker") })
    }
}
