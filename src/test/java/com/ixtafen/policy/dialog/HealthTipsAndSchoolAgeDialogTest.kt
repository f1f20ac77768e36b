/*
 * Tests the health-tips and school-age dialogs shown through their builders. The clicks and reads
 * use the showDialog and click helpers, which idle the main looper and return the latest dialog.
 */
package com.ixtafen.policy.dialog

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import callback.HealthTipsCallback
import com.ixtafen.policy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class HealthTipsAndSchoolAgeDialogTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @Test
    fun healthTipsButtonsAcknowledgeAndClose() {
        var acknowledged = 0
        val listener = object : HealthTipsCallback {
            override fun onAcknowledge() {
                acknowledged++
            }
        }
        for (button in listOf(R.id.ew_policy_i_know, R.id.ew_policy_close)) {
            val dialog = HealthTipsDialog.HealthTipsDialogBuilder(activity).setListener(listener).showDialog()
            dialog.click(button)
            assertFalse(dialog.isShowing)
        }
        assertEquals(2, acknowledged)
    }

    @Test
    fun schoolAgeDialogTellsTheAgeAndWhetherThereArePurchases() {
        // With no args, the message states the defaults of age 8 and no paid content.
        val plain = SchoolAgeDialog.SchoolAgeDialogBuilder(activity).showDialog()
        val message = plain.findViewById<TextView>(R.id.ew_policy_school_age_msg).text.toString()
        assertEquals("本游戏是一款休闲类游戏，适合8周岁及以上的用户。游戏中没有付费内容。", message)
        plain.click(R.id.ew_policy_i_know)
        assertFalse(plain.isShowing)

        // The "Age" and "IAP" args put 12 and the paid-content wording into the message.
        val args = Bundle().apply {
            putInt("Age", 12)
            putBoolean("IAP", true)
        }
        val iap = SchoolAgeDialog.SchoolAgeDialogBuilder(activity).addArgs(args).showDialog()
        val iapMessage = iap.findViewById<TextView>(R.id.ew_policy_school_age_msg).text.toString()
        assertTrue(iapMessage, "适合12周岁" in iapMessage && "有付费内容" in iapMessage)
        iap.click(R.id.ew_policy_close)
        assertFalse(iap.isShowing)
    }
}
