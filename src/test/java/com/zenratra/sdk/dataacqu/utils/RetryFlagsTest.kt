/*
 * Runs FidUtils, RegistrationReporter and time sync against a local CollectionServer and
 * SntpServer. It checks that a request which ends without success leaves the next one free to run:
 * an empty fid, a retried failure, a registration not yet due, or an unanswered time sync. setUp
 * prepares the cache, the server URL, SdkConfig, the database cache and the network helper in that
 * order before each test.
 */
package com.zenratra.sdk.dataacqu.utils

import android.app.Application
import android.net.ConnectivityManager
import app.tracking.DataAgent
import app.tracking.SdkConfig
import app.tracking.TrackingTestSupport
import app.tracking.TrackingTestSupport.APP_ID
import app.tracking.TrackingTestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.CollectionServer
import servers.SntpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections

/** A request that ends one way or another leaves the next one free to run. */
@RunWith(RobolectricTestRunner::class)
class RetryFlagsTest {

    private lateinit var server: CollectionServer
    private lateinit var ntp: SntpServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = CollectionServer(0)
        ntp = SntpServer(0)
        app = TrackingTestSupport.prepare(server, ntp)
        CacheHolder.init(app)
        DataAgent.setServerUrl(server.url())
        SdkConfig.getInstance().init(app)
        DbCacheUtil.getInstance(app)
        NetworkStateHelper.getInstance().init(app)
    }

    @After
    fun tearDown() {
        server.stop()
        ntp.stop()
    }

    @Test
    fun aFidRequestAnsweredWithAnEmptyFidDoesNotBlockTheNext() {
        SdkConfig.getInstance().deviceId = "device-1"
        // An empty fid from the server makes the first request end in onError.
        server.fids["$APP_ID/device-1"] = ""
        val results = Collections.synchronizedList(mutableListOf<String>())
        val callback = object : FidUtils.FidCallback {
            override fun onSuccess(fid: String) { results += fid }
            override fun onError(error: String) { results += "error" }
        }

        FidUtils.requestFid(APP_ID, "test", callback)
        waitFor("the first answer") { results.size == 1 }
        // With the entry removed the second request gets a real fid; the assert reads it back from
        // server.fids.
        server.fids.remove("$APP_ID/device-1")
        FidUtils.requestFid(APP_ID, "test", callback)
        waitFor("the second answer") { results.size == 2 }

        assertEquals(listOf("error", server.fids["$APP_ID/device-1"]), results)
    }

    @Test
    fun aRetryAnsweredWithAnEmptyFidIsAnError() {
        SdkConfig.getInstance().deviceId = "device-1"
        server.fids["$APP_ID/device-1"] = ""
        // failOnce makes the first fid request fail, so the one answer heard comes from the retry,
        // and that retry gets the empty fid.
        TrackingTestSupport.failOnce(server, "fid")
        val results = Collections.synchronizedList(mutableListOf<String>())

        FidUtils.requestFid(APP_ID, "test", object : FidUtils.FidCallback {
            override fun onSuccess(fid: String) { results += "fid $fid" }
            override fun onError(error: String) { results += "error" }
        })
        waitFor("the retry's answer") { results.size == 1 }

        assertEquals(listOf("error"), results)
        // The error leaves nothing cached under "__fid_" plus the app id.
        assertNull(CacheHolder.getCache().getString("__fid_$APP_ID"))
    }

    @Test
    fun aRegistrationNotDueDoesNotBlockALaterOne() {
        // Today as a yyyyMMdd number, e.g. 20261221; storing it marks today's registration as
        // done, so the first report is not due.
        val today = TimeSyncManager.getInstance().formatCurrentTime("yyyyMMdd").toInt()
        CacheHolder.getCache().putInt("first_every_day__reg", today)
        RegistrationReporter.reportRegistration()

        // A week later, or after a failed report, the registration is due again.
        CacheHolder.getCache().putInt("first_every_day__reg", -1)
        // -1 never equals a date, so this report is due and must run even though the first
        // returned early.
        RegistrationReporter.reportRegistration()

        // The registration has been applied once SdkConfig's geoCountry equals the country the
        // server gives.
        waitFor("the registration") { SdkConfig.getInstance().geoCountry == server.country }
    }

    @Test
    fun aStalledTimeSyncIsRetriedOnTheNextNetworkChange() {
        // A UDP socket that receives but never answers; the 10-second timeout keeps receive from
        // hanging the test.
        val silentServer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        SdkConfig.ntpServers = arrayOf("127.0.0.1:${silentServer.localPort}")
        TrackingTestSupport.deliverNetwork(app)
        // Receiving one 48-byte SNTP request shows that a sync started; closing the socket leaves
        // it unanswered.
        silentServer.receive(DatagramPacket(ByteArray(48), 48))
        silentServer.close()
        TrackingTestSupport.idle(11)

        // Point sync at the working server, then tell every registered network callback the
        // network was lost and deliver it again as a fresh change.
        SdkConfig.ntpServers = arrayOf(ntp.host())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        TrackingTestSupport.deliverNetwork(app)

        // Sync can only complete through the retry, since the first request got no answer.
        waitFor("time sync") { TimeSyncManager.getInstance().synced }
    }
}
