/*
 * Checks that on a first run after AppStart, BootClock.getCurrentDay returns the same local day
 * that toLocalDay derives from the current wall-clock time.
 */
package boottime

import boottime.BootClock.toLocalDay
import com.ixtafen.pool.AppStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BootClockTest {

    @Test
    fun aFirstRunWithoutABootCountSavesTheBootAndGivesTodaysLocalDay() {
        val app = RuntimeEnvironment.getApplication()
        AppStart(app)
        assertEquals(System.currentTimeMillis().toLocalDay(), BootClock.getCurrentDay(app))
    }
}
