/*
 * Tests the privacy-policy consent flow. Agree accepts the policy, and the acceptance is kept
 * across a simulated new process. Disagree opens a separate exit dialog. Back on that dialog
 * reopens the policy dialog with the same callback and link replacer, and Exit reports the
 * refusal. setType(1) gives Chinese texts, and the default type gives English ones.
 */
package com.ixtafen.policy.dialog

import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.callback.RetryCallback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.PolicyTestSupport
import com.ixtafen.policy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivatePolicyDialogTest {

    private lateinit var activity: AppCompatActivity
    private val calls = mutableListOf<String>()
    private val callback = object : RetryCallback {
        override fun onRetry() {
            calls += "retry"
        }

        override fun onDismiss() {
            calls += "dismiss"
        }
    }

    @Before
    fun setUp() {
        // The static policy state is cleared first so that no test starts with the policy already
        // accepted.
        PolicyTestSupport.newProcess()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun text(dialog: android.app.Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun agreeAcceptsThePolicyAndKeepsItAcrossAStart() {
        val dialog = EwPolicySDK.privatePolicyDialogBuilder(activity).setType(1).setCallback(callback).showDialog()
        assertEquals("用户协议与隐私政策", text(dialog, R.id.ew_policy_title))
        assertFalse(EwPolicySDK.isPolicyAccepted(activity))

        // Agree calls onDismiss, closes the dialog and marks the policy accepted. The acceptance
        // is still read after newProcess, so it is stored rather than held only in memory.
        dialog.click(R.id.ew_policy_agree)

        assertEquals(listOf("dismiss"), calls)
        assertFalse(dialog.isShowing)
        assertTrue(EwPolicySDK.isPolicyAccepted(activity))
        PolicyTestSupport.newProcess()
        assertTrue(EwPolicySDK.isPolicyAccepted(activity))
    }

    @Test
    fun disagreeThenBackReopensThePolicyWithItsCallbackAndLinks() {
        val opened = mutableListOf<String>()
        val dialog = EwPolicySDK.privatePolicyDialogBuilder(activity).setCallback(callback)
            .setUrlSpanReplacer { span ->
                object : URLSpan(span.url) {
                    override fun onClick(widget: View) {
                        opened += url
                    }
                }
            }.showDialog()
        assertEquals("Accept", text(dialog, R.id.ew_policy_agree))

        // Disagree closes the policy dialog and shows a different dialog with a Back button.
        val exit = dialog.click(R.id.ew_policy_disagree)
        assertNotSame(dialog, exit)
        assertFalse(dialog.isShowing)
        assertEquals("Back", text(exit, R.id.ew_policy_back))

        // Back closes the exit dialog and shows a new policy dialog.
        val again = exit.click(R.id.ew_policy_back)
        assertFalse(exit.isShowing)
        assertTrue(again.isShowing)
        assertEquals("Accept", text(again, R.id.ew_policy_agree))
        val message = again.findViewById<TextView>(R.id.ew_policy_private_msg)
        // Each link in the message has been replaced by the replacer's URLSpan. The two links open
        // a terms URL and a privacy URL.
        val spans = (message.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }
        spans.forEach { it.onClick(message) }
        assertEquals(2, opened.size)
        assertTrue(opened.any { "term" in it } && opened.any { "privacy" in it })

        // Agreeing in the reopened dialog still reaches the original callback once as onDismiss.
        again.click(R.id.ew_policy_agree)
        assertEquals(listOf("dismiss"), calls)
        assertTrue(EwPolicySDK.isPolicyAccepted(activity))
    }

    @Test
    fun disagreeThenExitReportsTheRefusal() {
        val dialog = EwPolicySDK.privatePolicyDialogBuilder(activity).setType(1).setCallback(callback).showDialog()

        val exit = dialog.click(R.id.ew_policy_disagree)
        assertEquals("退出游戏", text(exit, R.id.ew_policy_exit))
        // Exit calls onRetry, closes the dialog and leaves the policy not accepted.
        exit.click(R.id.ew_policy_exit)

        assertEquals(listOf("retry"), calls)
        assertFalse(exit.isShowing)
        assertFalse(EwPolicySDK.isPolicyAccepted(activity))
    }
}
