/*
 * An end-to-end test of the tracking agent against a local collection server and an SNTP server.
 * It sets up the app, initializes DataAgent, gives it the network, starts an activity and waits
 * for time sync. Then it sends events along several EwEventSDK routes. Reading the uploader's
 * stored rows shows that only the yifan-platform event and the eventPlatform user property were
 * stored. `stop` resets the tracking support and shuts down both servers after each test.
 */
package com.ixtafen.event

import android.app.Activity
import app.callbacks.InitCallback
import app.datastore.EventUploader
import app.tracking.DataAgent
import app.tracking.TrackingTestSupport
import com.ixtafen.pool.AppStart
import com.zenratra.sdk.dataacqu.utils.TimeSyncManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.CollectionServer
import servers.SntpServer

@RunWith(RobolectricTestRunner::class)
class YifanPlatformTest {
    private val server = CollectionServer(0)
    private val ntp = SntpServer(0)

    @After
    fun stop() {
        TrackingTestSupport.reset()
        server.stop()
        ntp.stop()
    }

    @Test
    fun theTrackingAgentTakesTheEventsAndPropertiesSentToItsPlatformOnly() {
        val app = TrackingTestSupport.prepare(server, ntp)
        AppStart(app)
        DataAgent.init(app, object : InitCallback {
            override fun onSuccess() {}
            override fun onError(error: String) {}
        })
        TrackingTestSupport.deliverNetwork(app)
        Robolectric.buildActivity(Activity::class.java).setup()
        // Events are logged only after this wait, once the set-up steps above have run in order.
        TrackingTestSupport.waitFor("time sync") { TimeSyncManager.getInstance().synced }

        EwEventSDK.yifanPlatform.logEvent(app, "y_event", mapOf("a" to 1))
        EwEventSDK.eventPlatform.setUserProperty(app, "auth_mode", "UnAuth")
        // Neither the plain logEvent nor the Umeng call may add a row to the event store.
        EwEventSDK.logEvent(app, "no_platform")
        EwEventSDK.umengPlatform.logEvent(app, "u_event")
        // The store is read only after pending saves finish, so the rows reflect every call above.
        TrackingTestSupport.waitForSaves()

        val store = EventUploader.getEventDb()
        // Rows named "launch" are dropped so that only the events logged by this test are
        // compared.
        val events = store.readData("event", -1).objects().filter { it.optString("__event_name") != "launch" }
        assertEquals(listOf("y_event"), events.map { it.getString("__event_name") })
        assertEquals(1, events[0].getJSONObject("props").getInt("a"))
        val users = store.readData("user", -1).objects().filter { it.optString("__data_type") == "user_set" }
        assertEquals("UnAuth", users.single().getJSONObject("props").getString("auth_mode"))
    }

    /**
     * Turns a JSONArray into a list of its objects so the rows can be filtered and mapped.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
