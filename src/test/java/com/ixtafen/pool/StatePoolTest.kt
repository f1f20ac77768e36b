/*
 * Tests StatePool's time counters, day count, defaults and entry observers. Each test starts with
 * AppStart, which clears the pool's memory but keeps the stored preferences, then binds the
 * lifecycle observer. resume and pause drive that observer, and passSeconds moves the recorded
 * resume time back to fake time in front.
 */
package com.ixtafen.pool

import app.prefs.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import renvotix.PoolEventListener
import state.LazyStateValue

@RunWith(RobolectricTestRunner::class)
class StatePoolTest {

    @Test
    fun useTimeAndSessionTimeCountTheSecondsInFront() {
        val app = AppStart()
        app.resume()
        app.passSeconds(5)
        app.pause()
        assertEquals(5, StatePool.getValue("useTime"))
        assertEquals(5, StatePool.getValue("sessionTime"))

        app.resume()
        app.passSeconds(3)
        // While resumed, a read includes the running span: 5 earlier seconds plus 3 now give 8
        // without a pause.
        assertEquals(8, StatePool.getValue("useTime"))
        assertEquals(8, StatePool.getValue("sessionTime"))
    }

    @Test
    fun useTimeOutlivesARestartWhileSessionTimeStartsOver() {
        val first = AppStart()
        first.resume()
        first.passSeconds(5)
        first.pause()

        // A second AppStart acts as a restart: useTime is reloaded from storage as 5, while
        // sessionTime starts again at 0.
        AppStart().resume()
        assertEquals(5, StatePool.getValue("useTime"))
        assertEquals(0, StatePool.getValue("sessionTime"))
    }

    @Test
    fun useDaysCountFromTheFirstResume() {
        val app = AppStart()
        // Before any resume the day count has no value at all.
        assertNull(StatePool.getValue("useDays"))
        app.resume()
        assertEquals(1, StatePool.getValue("useDays"))

        // As if the app had first run two days ago: a later resume keeps that day.
        PrefsManager.putValue("first_date", PrefsManager.getInt("first_date") - 2)
        app.pause()
        app.resume()
        // With first_date two days earlier, the count is 1 + 2 = 3 days.
        assertEquals(3, StatePool.getValue("useDays"))
    }

    @Test
    fun observersHearTheFirstCommitAsAcquiredAndChangesAsOldThenNew() {
        AppStart()
        val heard = mutableListOf<String>()
        val entry = StatePool.getEntry("level")
        entry.addObserver(object : PoolEventListener<String, Any> {
            override fun onAcquired(target: PoolEntry<String, Any>, value: Any?) {
                heard += "acquired $value"
            }

            override fun onReplaced(target: PoolEntry<String, Any>, oldValue: Any?, newValue: Any?) {
                heard += "replaced $oldValue->$newValue"
            }
        })

        // The first set reports as replaced from null, and setting 2 again reports nothing; only
        // reset reports acquired.
        StatePool.setValue("level", 1)
        StatePool.setValue("level", 2)
        StatePool.setValue("level", 2)
        entry.reset(5)

        assertEquals(listOf("replaced null->1", "replaced 1->2", "acquired 5"), heard)
    }

    @Test
    fun aDefaultHoldsUntilAValueIsSetAndResetClearsWhateverWasSet() {
        AppStart()
        // The first read's default sticks: a later read asking for 9 still gives 7 until a value
        // is set.
        assertEquals(7L, StatePool.getLong("coins", 7))
        assertEquals(7L, StatePool.getLong("coins", 9))
        StatePool.setValue("coins", 3L)
        assertEquals(3L, StatePool.getLong("coins", 7))

        // reset(null) clears the value that was set, and a later set works as before.
        StatePool.getEntry("coins").reset(null)
        assertNull(StatePool.getValue("coins"))
        StatePool.setValue("coins", 4L)
        assertEquals(4L, StatePool.getValue("coins"))
    }

    @Test
    fun aLazyValueWithoutALoaderKeepsItsGivenValue() {
        AppStart()
        // With a null loader, LazyStateValue reads as the value it was given, 5.
        assertEquals(5, PoolEntry("lazy", LazyStateValue<String, Any>(null, 5)).getValue())
    }
}
