package com.ixtafen.ads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsKtTest {
    @Test
    fun dummyAndEmptySettingsCountAsUnset() {
        assertFalse("dummy".isValidValue())
        assertFalse("".isValidValue())
        assertTrue("plugin-mi-video".isValidValue())
        assertEquals("", getConfig("sdkX_unknown"))
    }

    @Test
    fun workForTheNetworkWaitsWhileOfflineAndRunsWhenItIsBack() {
        val ran = mutableListOf<String>()
        setNetworkConnected(false)
        networkExecutor.execute { ran += "first" }
        networkExecutor.execute { ran += "second" }
        assertEquals(emptyList<String>(), ran)

        setNetworkConnected(true)
        networkExecutor.execute { ran += "now" }
        assertEquals(listOf("now"), ran)
    }
}
