/*
 * Tests the HTML that the policy builders produce and the content dialog that shows it. setMode or
 * setContentType chooses the policy or the terms. setAccount or setCustomAccount supplies the
 * owner's name and email. Colors go into the page as #rrggbb. Without either account call, build
 * throws EwPolicyException.
 */
package com.ixtafen.policy.builder

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.PolicyAccount
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.PolicyContentDialog
import com.ixtafen.policy.dialog.click
import com.ixtafen.policy.dialog.showDialog
import com.ixtafen.policy.exception.EwPolicyException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyDialogBuilderTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun builder() = EwPolicySDK.newPolicyDialogBuilder(context)

    @Test
    fun policyAndTermsPagesOpenWithTheAccountsTexts() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val args = Bundle().apply {
            // The dialog reads its account from the "PolicyAccount" int and its background from
            // "PolicyBgColor". 0xFF101010 shows in the page as "#101010", without the alpha byte.
            putInt("PolicyAccount", PolicyAccount.MAINLAND_CHINA.number)
            putInt("PolicyBgColor", 0xFF101010.toInt())
        }
        val dialog = PolicyContentDialog.PolicyContentDialogBuilder(activity).setContentType(2).addArgs(args).showDialog()

        val page = shadowOf(dialog.findViewById<WebView>(R.id.ew_policy_content)).lastLoadDataWithBaseURL.data
        assertTrue(page, "用户协议" in page && "样例工作室" in page && "#101010" in page && "[" !in page)
        // The close button dismisses the content dialog.
        dialog.click(R.id.ew_policy_close)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cnTemplatesNameTheAccountAndItsBriefName() {
        // Mode 1 builds the policy and mode 2 the terms. `build()` and `content` both return the
        // page text.
        val policy = builder().setMode(1).setAccount(PolicyAccount.MAINLAND_CHINA).build()
        val terms = builder().setMode(2).setAccount(PolicyAccount.MAINLAND_CHINA).content

        assertTrue(policy, "隐私政策" in policy && "样例工作室（以下简称“样例”）" in policy && "Privacy@ixtafen.cc" in policy)
        // With no colors set, the terms use #3d3d3d text on a #ffffff background.
        assertTrue(terms, "用户协议" in terms && "color:#3d3d3d;background-color:#ffffff" in terms)
    }

    @Test
    fun customAccountAndEmailReplaceTheDefaults() {
        // The custom name and email replace the GP account's own. The text color 0xFF112233
        // appears as "#112233".
        val gp = builder().setAccount(PolicyAccount.GP_IXTAFEN).setCustomAccount("Acme Games", "help@acme.test", false)
            .setTextColor(0xFF112233.toInt()).build()
        // setCustomAccount alone is enough for build to succeed without setAccount, and with true
        // the page comes out in Chinese.
        val cn = builder().setContentType(PolicyContentBuilder.TERMS_OF_SERVICE).setCustomAccount("某某科技", "kf@acme.test", true).build()

        assertTrue(gp, "Privacy Policy" in gp && "Acme Games" in gp && "help@acme.test" in gp && "#112233" in gp)
        assertFalse(gp, "Privacy@ixtafen.cc" in gp || "Beta Studio" in gp)
        assertTrue(cn, "用户协议" in cn && "某某科技" in cn && "kf@acme.test" in cn)
    }

    @Test
    fun noAccountIsAnError() {
        // Neither setAccount nor setCustomAccount was called, so build throws.
        assertThrows(EwPolicyException::class.java) { builder().setMode(1).build() }
    }
}
