/*
 * Checks that EwPolicyWebView chooses its page from layout attributes. viewType picks the page,
 * policyAccount picks a built-in account, and customPolicyAccount with customEmail replace the
 * account's name and address. pageOf inflates the view in a fresh activity and returns the HTML
 * passed to loadDataWithBaseURL.
 */
package com.ixtafen.policy

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EwPolicyWebViewTest {

    private fun pageOf(vararg attrs: Pair<Int, String>): String? {
        val set = Robolectric.buildAttributeSet()
        attrs.forEach { (id, value) -> set.addAttribute(id, value) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = EwPolicyWebView(activity, set.build()).also(activity::setContentView)
        // Nothing is loaded at 199 ms, and the page appears at 200 ms. The load is posted with
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertNull(shadowOf(view).lastLoadDataWithBaseURL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        return shadowOf(view).lastLoadDataWithBaseURL?.data
    }

    @Test
    fun layoutAttributesChooseThePageAndItsAccount() {
        // viewType "1" with account "1" gives the Chinese privacy policy naming that account.
        val policy = pageOf(R.attr.policyAccount to "1", R.attr.viewType to "1")!!
        assertTrue(policy, "隐私政策" in policy && "样例工作室（以下简称“样例”）" in policy)

        // viewType "2" with a custom account gives a terms page with the custom name and email,
        // and neither the English policy nor the built-in name appears.
        val terms = pageOf(R.attr.viewType to "2", R.attr.customPolicyAccount to "Acme Games",
            R.attr.customEmail to "help@acme.test")!!
        assertTrue(terms, "Acme Games" in terms && "help@acme.test" in terms)
        assertFalse(terms, "Privacy Policy" in terms || "样例" in terms)
    }
}
