/*
 * Tests the config helpers and the network gate. `networkExecutor` holds work back while the app
 * is marked offline. The connected state comes from ConnectivityManager callbacks.
 */
package com.ixtafen.ads

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UtilsKtTest {
    @Test
    fun dummyAndEmptySettingsCountAsUnset() {
        // "dummy" and "" count as unset and any other text counts as valid. A config key that is
        // not known reads as "".
        assertFalse("dummy".isValidValue())
        assertFalse("".isValidValue())
        assertTrue("plugin-mi-video".isValidValue())
        assertEquals("", getConfig("sdkX_unknown"))
    }

    @Test
    fun workForTheNetworkWaitsWhileOfflineAndRunsWhenItIsBack() {
        val ran = mutableListOf<String>()
        // While offline, queued tasks do not run on the spot. Once the flag is set back, a new
        // task runs at once on the calling thread, and `ran` holds only "now".
        setNetworkConnected(false)
        networkExecutor.execute { ran += "first" }
        networkExecutor.execute { ran += "second" }
        assertEquals(emptyList<String>(), ran)

        setNetworkConnected(true)
        networkExecutor.execute { ran += "now" }
        assertEquals(listOf("now"), ran)
    }

    @Test
    fun theAppIsOfflineOnlyWhenItsLastNetworkIsLost() {
        val app = RuntimeEnvironment.getApplication()
        registerNetworkListener(app)
        // Two fake networks are used. Losing wifi while mobile is still available keeps the app
        // connected. Only losing the last network marks it offline.
        val wifi = ShadowNetwork.newInstance(1)
        val mobile = ShadowNetwork.newInstance(2)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onAvailable(wifi); it.onAvailable(mobile); it.onLost(wifi) }
        assertTrue(isNetworkConnected())
        callbacks.forEach { it.onLost(mobile) }
        assertFalse(isNetworkConnected())
    }
}
