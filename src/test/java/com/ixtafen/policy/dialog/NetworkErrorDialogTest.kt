/*
 * Tests the network-error dialog made by EwPolicySDK.networkDialogBuilder. It covers which
 * ActionCallback method each button calls, the settings intent it starts, its show and dismiss
 * listeners under a plain Activity, and its fragment tag after the activity state is saved.
 */
package com.ixtafen.policy.dialog

import android.app.Activity
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.callback.ActionCallback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkErrorDialogTest {

    private lateinit var activity: AppCompatActivity
    private val calls = mutableListOf<String>()
    private val listener = object : ActionCallback {
        override fun onConfirm() {
            calls += "confirm"
        }

        override fun onCancel() {
            calls += "cancel"
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @Test
    fun settingsButtonOpensTheSystemSettings() {
        val dialog = EwPolicySDK.networkDialogBuilder(activity).setListener(listener).showDialog()

        // The settings button starts ACTION_SETTINGS, reports onCancel rather than onConfirm, and
        // dismisses the dialog.
        dialog.click(R.id.ew_policy_goto_setting)

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf("cancel"), calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun iKnowButtonConfirms() {
        val dialog = EwPolicySDK.networkDialogBuilder(activity).setListener(listener).showDialog()

        dialog.click(R.id.ew_policy_i_know)

        assertEquals(listOf("confirm"), calls)
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun showAndDismissListenersHearADialogOfAPlainActivity() {
        // A plain Activity, not an AppCompatActivity, also gets the dialog. The listeners fire in
        // the order show, confirm, dismiss.
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = EwPolicySDK.networkDialogBuilder(plain).setListener(listener)
            .setOnShowListener { calls += "show" }.setOnDismissListener { calls += "dismiss" }.showDialog()

        dialog.click(R.id.ew_policy_i_know)

        assertEquals(listOf("show", "confirm", "dismiss"), calls)
    }

    @Test
    fun dialogShownAfterTheStateIsSavedKeepsItsTag() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // After pause and stop the activity state is saved. Showing then still adds the fragment
        // under the tag "NetworkErrorDialog".
        controller.pause().stop()

        EwPolicySDK.networkDialogBuilder(controller.get()).show()
        idle()

        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("NetworkErrorDialog"))
    }
}
