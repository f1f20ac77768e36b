/*
 * Drives the real-name dialog under Robolectric against a local RealNameAuthServer, whose URL
 * reaches the SDK through the "ewpolicy.authHost" system property. Each test opens the dialog
 * through EwPolicySDK's builder, fills in a name and an ID number, and submits them. It then
 * checks three things: the order of callback events in calls, whether the dialog still shows, and
 * what the SDK stores (auth mode, age, minor flag, gender). setUp fixes the clock before it builds
 * the activity, and tearDown removes the property and stops the server.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.callback.AuthModeCallback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.AuthMode
import com.ixtafen.policy.PolicyTestSupport
import com.ixtafen.policy.R
import com.ixtafen.policy.server.RealNameAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RealNameAuthDialogTest {

    private lateinit var server: RealNameAuthServer
    private lateinit var activity: AppCompatActivity
    /**
     * Callback events in arrival order; onModeChanged adds the mode's name, so a passed service
     * check reads ["RealAuth", "ok"].
     */
    private val calls = mutableListOf<String>()
    private val callback = object : AuthModeCallback {
        override fun onLoginOk() {
            calls += "ok"
        }

        override fun onLoginFail() {
            calls += "fail"
        }

        override fun onModeChanged(mode: AuthMode) {
            calls += mode.name
        }
    }

    @Before
    fun setUp() {
        server = RealNameAuthServer.start()
        // The property is set before the SDK is touched so the dialog's checks reach this server,
        // and tearDown clears it so it does not reach other test classes.
        System.setProperty("ewpolicy.authHost", server.url())
        PolicyTestSupport.newProcess()
        // A Monday morning: outside the play window of minors.
        PolicyTestSupport.setNow("2026-12-21T10:00:00+08:00")
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        System.clearProperty("ewpolicy.authHost")
        server.stop()
    }

    /**
     * appId defaults to "app-1"; passing null leaves setAppId uncalled, which
     * withoutAnAppIdTheLocalCheckStands relies on.
     */
    private fun open(appId: String? = "app-1"): Dialog {
        val builder = EwPolicySDK.realNameAuthDialogBuilder(activity).setCallback(callback)
        appId?.let { builder.setAppId(it) }
        return builder.showDialog()
    }

    /** Types a name and an ID number, submits them and waits for the answer. */
    private fun Dialog.submit(name: String, idCardNo: String) {
        findViewById<EditText>(R.id.ew_policy_name).setText(name)
        findViewById<EditText>(R.id.ew_policy_id_card).setText(idCardNo)
        // The latch is registered before the click so an idle transition during the click is not
        // missed.
        val idle = CountDownLatch(1)
        RealNameAuthDialog.idlingResource.registerIdleTransitionCallback { idle.countDown() }
        click(R.id.ew_policy_submit)
        // If the dialog is already idle after the click, the transition has passed and the latch
        // may never count down; waiting only while busy avoids a false 10-second timeout.
        if (!RealNameAuthDialog.idlingResource.isIdleNow) {
            assertTrue(idle.await(10, TimeUnit.SECONDS))
        }
        idle()
    }

    @Test
    fun adultWithAValidIdIsVerifiedByTheService() {
        val dialog = open()
        dialog.submit("张三", "110105199003071239")

        assertEquals(listOf("RealAuth", "ok"), calls)
        assertFalse(dialog.isShowing)
        assertEquals(AuthMode.RealAuth, EwPolicySDK.getAuthMode(activity))
        // Expected age is the whole years since 7 March 1990, the birth date held in digits 7 to
        // 14 of the number (19900307).
        assertEquals(Period.between(LocalDate.of(1990, 3, 7), LocalDate.now()).years, EwPolicySDK.getAge(activity))
        assertFalse(EwPolicySDK.isMinor(activity))
        // The 17th digit, 3, is odd, so the holder is not a girl and getGender gives false.
        assertEquals(false, EwPolicySDK.getGender(activity))
        // A new process drops what is in memory, so the same mode and gender afterwards show that
        // both were stored.
        PolicyTestSupport.newProcess()
        assertEquals(AuthMode.RealAuth, EwPolicySDK.getAuthMode(activity))
        assertEquals(false, EwPolicySDK.getGender(activity))
    }

    @Test
    fun minorOutsideThePlayWindowIsVerifiedButMayNotPlay() {
        // Born 1 June 2015 (a minor), with an even 17th digit, 6, so a girl; on a Monday at 10:00
        // the mode is still set, but the login fails.
        open().submit("李四", "11010520150601456x")

        assertEquals(listOf("RealAuth", "fail"), calls)
        assertTrue(EwPolicySDK.isMinor(activity))
        assertEquals(true, EwPolicySDK.getGender(activity))
    }

    @Test
    fun invalidIdIsRefusedAndTheDialogStays() {
        val dialog = open()
        // The first number has a wrong check character (8 for 9) and the second submit has an
        // empty name; each gives "fail" with no mode event, and the dialog stays open.
        dialog.submit("张三", "110105199003071238")
        dialog.submit("", "110105199003071239")

        assertEquals(listOf("fail", "fail"), calls)
        assertTrue(dialog.isShowing)
        // The toast's text is read from its view, which is a TextView.
        assertEquals("姓名或身份证号码无效，请重新输入", (ShadowToast.getLatestToast().view as TextView).text)
        assertEquals(AuthMode.UnAuth, EwPolicySDK.getAuthMode(activity))
        assertNull(EwPolicySDK.getGender(activity))
    }

    @Test
    fun idThatTheServiceRefusesFailsAndTheDialogStays() {
        val dialog = open()
        // A well-formed number with no such province: only the service knows.
        dialog.submit("张三", "990105199003071232")

        // The service's refusal gives "fail" and no mode change, like a local refusal, but with
        // its own toast message.
        assertEquals(listOf("fail"), calls)
        assertTrue(dialog.isShowing)
        assertEquals("实名认证未通过，请核对姓名和身份证号码", (ShadowToast.getLatestToast().view as TextView).text)
        assertEquals(AuthMode.UnAuth, EwPolicySDK.getAuthMode(activity))
    }

    @Test
    fun withoutAnAppIdTheLocalCheckStands() {
        // With no app id the same valid number ends in LocalIDCardNoAuth instead of RealAuth.
        open(appId = null).submit("张三", "110105199003071239")

        assertEquals(listOf("LocalIDCardNoAuth", "ok"), calls)
        assertEquals(AuthMode.LocalIDCardNoAuth, EwPolicySDK.getAuthMode(activity))
    }

    @Test
    fun closingThenExitLeavesUnauthenticated() {
        val dialog = open()
        // Closing the form hides it and gives an exit dialog, recognised here by its continue
        // button.
        val exit = dialog.click(R.id.ew_policy_close)
        assertFalse(dialog.isShowing)
        assertNotNull(exit.findViewById(R.id.ew_policy_continue))

        exit.click(R.id.ew_policy_exit)

        assertFalse(exit.isShowing)
        // Exit reports "ok" without any mode event, and the mode stays UnAuth.
        assertEquals(listOf("ok"), calls)
        assertEquals(AuthMode.UnAuth, EwPolicySDK.getAuthMode(activity))
    }

    @Test
    fun closingThenContinueComesBackToTheForm() {
        val exit = open().click(R.id.ew_policy_close)
        // Continue closes the exit dialog and gives a fresh form, which then verifies as a first
        // opening would.
        val again = exit.click(R.id.ew_policy_continue)

        assertFalse(exit.isShowing)
        assertTrue(again.isShowing)
        again.submit("张三", "110105199003071239")
        assertEquals(listOf("RealAuth", "ok"), calls)
    }
}
