/*
 * Checks that PrefsManager keeps values across a second AppStart. A stored 9 wins over the default
 * 4, a value put in the "cfg" store under the same key stays separate from the default store, and
 * the default store is the sp_ixtafen preferences file.
 */
package app.prefs

import android.content.Context
import com.ixtafen.pool.AppStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsManagerTest {

    @Test
    fun storedValuesOutliveARestartAndWinOverDefaults() {
        val app = RuntimeEnvironment.getApplication()
        AppStart(app)
        assertEquals(4, PrefsManager.getInt("volume", 4))
        PrefsManager.putValue("volume", 9)
        PrefsManager.putValueIn("volume", "loud", "cfg")

        AppStart(app)
        assertEquals(9, PrefsManager.getInt("volume", 4))
        assertEquals("loud", PrefsManager.getString("volume", "cfg"))
        assertEquals(9, app.getSharedPreferences("sp_ixtafen", Context.MODE_PRIVATE).getInt("volume", 0))
    }
}
