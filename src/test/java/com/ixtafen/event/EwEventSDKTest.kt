/*
 * Tests EwEventSDK end to end against fake Umeng and Firebase recorders. The covered paths are:
 * logEvent with no params, a Bundle or a Map reaching the registered listeners and the single
 * `listener` field; per-event counts in the debugger; the last params per event in EventData; and
 * the platform objects sending only to their own backend. User properties and default parameters
 * are persisted in StatePool. The listener set is static, so `start` must add the listener and
 * `stop` must remove it and clear `listener`, otherwise it would hear the events of later tests.
 */
package com.ixtafen.event

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.pool.AppStart
import com.ixtafen.pool.StatePool
import com.umeng.analytics.MobclickAgent
import listener.AnalyticsListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stats.EventData

@RunWith(RobolectricTestRunner::class)
class EwEventSDKTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val listener = object : AnalyticsListener {
        override fun onUserProperty(name: String, value: String) {
            heard += "$name=$value"
        }

        override fun onEvent(name: String, params: Map<String, Any>?) {
            heard += "$name $params"
        }
    }

    @Before
    fun start() {
        // The app state is set up before any SDK call. A later test calls AppStart again to stand
        // for a restart.
        AppStart(app)
        // Clearing the fake backends lets a test count only its own platform events.
        MobclickAgent.events.clear()
        FirebaseAnalytics.events.clear()
        EwEventSDK.listeners.addListener(listener)
    }

    @After
    fun stop() {
        EwEventSDK.listeners.removeListener(listener)
        EwEventSDK.listener = null
    }

    @Test
    fun logEventInEachFormReachesTheListenersTheDebuggerAndEventData() {
        val sessionHeard = mutableListOf<String>()
        EwEventSDK.listener = object : AnalyticsListener {
            override fun onUserProperty(name: String, value: String) {}
            override fun onEvent(name: String, params: Map<String, Any>?) {
                sessionHeard += name
            }
        }
        // This event is logged before monitoring is switched on. It still reaches both listeners
        // but does not add to the monitor counts.
        EwEventSDK.logEvent(app, "app_open")
        monitorAllEvents()

        EwEventSDK.logEvent(app, "stage_start")
        EwEventSDK.logEvent(app, "stage_start", Bundle().apply { putInt("stage", 2) })
        // The null-valued "boss" entry is dropped, as the asserted "{stage=3}" shows.
        EwEventSDK.logEvent(app, "stage_start", mapOf("stage" to 3, "boss" to null))

        assertEquals(listOf("app_open null", "stage_start null", "stage_start {stage=2}", "stage_start {stage=3}"), heard)
        assertEquals(listOf("app_open", "stage_start", "stage_start", "stage_start"), sessionHeard)
        // The monitor group holds one subgroup per event, titled by name and count. Three
        // stage_start logs give "stage_start--3" with three items.
        val monitor = DebuggerDataManager["app_event"]!!.items.filterIsInstance<Group>().single { it.title == "事件监控" }
        assertEquals(3, monitor.items.filterIsInstance<Group>().single { it.title == "stage_start--3" }.size())
        val record = EventData.instance.events["stage_start"]!!
        // EventData keeps the last params for the event. A mask of 0 means no platform was sent
        // the event, and neither fake backend got anything.
        assertEquals(mapOf("stage" to 3), record.value)
        assertEquals(0, record.mask)
        assertEquals(0, MobclickAgent.events.size + FirebaseAnalytics.events.size)
    }

    @Test
    fun aPlatformTakesOnlyWhatIsSentToIt() {
        // Calls made straight on a platform object reach only that backend.
        EwEventSDK.umengPlatform.logEvent(app, "u_event", mapOf("a" to 1))
        EwEventSDK.firebasePlatform.logEvent(app, "f_event", Bundle().apply { putString("b", "x") })
        EwEventSDK.firebasePlatform.setUserProperty(app, "vip", 2)
        EwEventSDK.umengPlatform.setUserProperty(app, "tier", "gold")

        assertEquals(listOf("u_event {a=1}"), MobclickAgent.events.map { it.toString() })
        assertEquals(listOf("f_event"), FirebaseAnalytics.events.map { it.name })
        assertEquals("x", FirebaseAnalytics.events[0].params.getString("b"))
        // Firebase stores the Int property as the string "2". A property set on Umeng never
        // reaches Firebase.
        assertEquals("2", FirebaseAnalytics.userProperties["vip"])
        assertNull(FirebaseAnalytics.userProperties["tier"])
        // The EventData mask of a record equals the `value` of the platform that sent it.
        assertEquals(EwEventSDK.umengPlatform.value, EventData.instance.events["u_event"]!!.mask)
        assertEquals(EwEventSDK.firebasePlatform.value, EventData.instance.properties["vip"]!!.mask)
        assertEquals(false, EwEventSDK.EventPlatform.values().any { it.onlyThisPlatform })
    }

    @Test
    fun aUserPropertyIsStoredAndReadAgainAlsoAfterARestart() {
        EwEventSDK.setUserProperty(app, "level", 7)
        // The property is stored as the string "7", under "pp_level" in StatePool, and the
        // listener hears "level=7".
        assertEquals("7", EwEventSDK.getParameter("level"))
        assertEquals("7", StatePool.getValue("pp_level"))
        assertEquals(listOf("level=7"), heard)

        // After a second AppStart the value is read back from the stored state. A key that was
        // never set reads as null.
        AppStart(app)
        assertEquals("7", EwEventSDK.getParameter("level"))
        assertEquals("7", StatePool.getValue("pp_level"))
        assertNull(StatePool.getValue("pp_unset"))
    }

    @Test
    fun defaultParametersJoinLaterEventsUntilRemoved() {
        // A default parameter is added to events logged without their own params. A value the
        // event carries itself, from a Map or a Bundle, wins over it. A null Bundle string
        // ("gone") is dropped.
        EwEventSDK.addDefaultParameter(app, "ab", "B")
        EwEventSDK.logEvent(app, "shop_open")
        EwEventSDK.logEvent(app, "shop_open", mapOf("ab" to "own"))
        EwEventSDK.logEvent(app, "shop_open", Bundle().apply { putString("ab", "bundle"); putString("gone", null) })
        assertEquals("B", StatePool.getValue("ab"))

        // After removal, a bare event has null params and StatePool loses the "ab" entry.
        EwEventSDK.removeDefaultParameter(app, "ab")
        EwEventSDK.logEvent(app, "shop_open")
        assertNull(StatePool.getValue("ab"))

        assertEquals(listOf("shop_open {ab=B}", "shop_open {ab=own}", "shop_open {ab=bundle}", "shop_open null"), heard)
        // Adding the parameter again overwrites the stored value. It is removed again at the end,
        // so StatePool ends without "ab" as it began.
        EwEventSDK.addDefaultParameter(app, "ab", "C")
        assertEquals("C", StatePool.getValue("ab"))
        EwEventSDK.removeDefaultParameter(app, "ab")
    }

    @Test
    fun firebaseCarriesTheDefaultsItWasGivenUntilTheyAreRemoved() {
        // Firebase adds its own default to each later Firebase event until it is removed, giving
        // "B" and then null.
        EwEventSDK.firebasePlatform.addDefaultEventParameters(app, "ab", "B")
        EwEventSDK.firebasePlatform.logEvent(app, "f_open")
        EwEventSDK.firebasePlatform.removeDefaultEventParameters(app, "ab")
        EwEventSDK.firebasePlatform.logEvent(app, "f_open")

        assertEquals(listOf("B", null), FirebaseAnalytics.events.map { it.params.getString("ab") })
    }

    @Test
    fun theChannelIsStoredOnlyWhenItChanges() {
        // A null channel stores nothing. Storing "mi" twice sets the property once, so the
        // listener hears a single "ew_channel=mi".
        ChannelInitializer(null, app)()
        ChannelInitializer("mi", app)()
        ChannelInitializer("mi", app)()
        assertEquals("mi", EwEventSDK.getParameter("ew_channel"))
        assertEquals(listOf("ew_channel=mi"), heard)
    }

    /**
     * Switching the "event_switch" boolean of the app_event debugger root on makes later events
     * count in the monitor group.
     */
    private fun monitorAllEvents() {
        val root = DebuggerDataManager["app_event"]!!
        root.items.filterIsInstance<BoolValueInfo>().single { it.key == "event_switch" }.value = true
    }
}
