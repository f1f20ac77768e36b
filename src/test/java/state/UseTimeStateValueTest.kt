/*
 * Checks how UseTimeStateValue reads a stored use time before any resume, and that a long span in
 * front keeps all its seconds.
 */
package state

import android.content.Context
import com.ixtafen.pool.AppStart
import com.ixtafen.pool.StatePool
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UseTimeStateValueTest {

    @Test
    fun beforeAnyResumeTheStoredTimeIsReadAsMillisecondsFromALongAndSecondsFromAnInt() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("sp_ixtafen", Context.MODE_PRIVATE)
        // A Long is read as milliseconds (90,000 ms gives 90 s), while an Int is read as seconds
        // (42 gives 42).
        prefs.edit().putLong("useTime", 90_000L).commit()
        AppStart(app)
        assertEquals(90, StatePool.getValue("useTime"))
        assertEquals(0, StatePool.getValue("sessionTime"))

        prefs.edit().putInt("useTime", 42).commit()
        AppStart(app)
        assertEquals(42, StatePool.getValue("useTime"))
    }

    @Test
    fun aSpanInFrontOfMoreThan25DaysCountsAllItsSeconds() {
        val app = AppStart()
        app.resume()
        // 2,200,000 s is 2.2 billion ms, above Int.MAX_VALUE (2,147,483,647), so the span must be
        // counted without an Int overflow.
        app.passSeconds(2_200_000)
        app.pause()
        assertEquals(2_200_000, StatePool.getValue("useTime"))
        assertEquals(2_200_000, StatePool.getValue("sessionTime"))
    }
}
