/*
 * Shows a full-screen dialog that renders policy HTML from an EwPolicySDK dialog config in a
 * WebView, with a close button. The nested builder is tied to DialogEnum.policyContentDialog. Its
 * buildDialog copies each optional Bundle key that is present into the new dialog's config, then
 * calls initContent so the WebView loads the result. onShow logs a popup event, but not when the
 * dialog is restored.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.builder.PolicyContentBuilder
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

@Suppress("DEPRECATION")
class PolicyContentDialog(context: Context) : Dialog(context, R.style.EwPolicyFullScreenDialog) {

    /**
     * Each dialog gets its own config. buildDialog changes it before initContent reads
     * config.content.
     */
    private val config = EwPolicySDK.newPolicyDialogBuilder(context)

    private var dialogFragment: StateDialogFragment? = null

    private fun initContent() {
        setContentView(R.layout.ew_policy_content)

        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(::onCloseClicked)
        // Loads the config's HTML as a UTF-8 text/html string, with no base URL given.
        findViewById<WebView>(R.id.ew_policy_content).loadDataWithBaseURL(null, config.content, "text/html", "UTF-8", null)
    }

    private fun onCloseClicked(v: View) {
        // The elvis falls through to dismissing the dialog directly when dialogFragment is null,
        // or when dismissOnShowing yields null.
        dialogFragment?.dismissOnShowing() ?: dismiss()
    }

    class PolicyContentDialogBuilder @Deprecated("为支持屏幕旋转，建议传入fragmentActivity", ReplaceWith("(activity)")) constructor(context: Context) : BaseDialogBuilder(context, DialogEnum.policyContentDialog) {

        override fun onShow(restored: Boolean, dialog: Dialog) {
            // Skipped on restore, so a dialog shown again from saved state does not log a second
            // popup_window event.
            if (!restored) {
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf(
                    "popup_id" to "PolicyContent"
                ))
            }
            super.onShow(restored, dialog)
        }

        override fun buildDialog(bundle: Bundle): Dialog {
            val dialog = PolicyContentDialog(context)
            // Every key is guarded by containsKey, so the getInt defaults here never take effect.
            // A missing key leaves the config as it was created.
            if (bundle.containsKey("PolicyTextColor")) {
                dialog.config.setTextColor(bundle.getInt("PolicyTextColor", 0x3D3D3D))
            }
            if (bundle.containsKey("PolicyBgColor")) {
                dialog.config.setBackgroundColor(bundle.getInt("PolicyBgColor", Color.WHITE))
            }
            if (bundle.containsKey("PolicyAccount")) {
                val no = bundle.getInt("PolicyAccount", 0)
                // The account is stored as its number. A number with no matching account is
                // ignored, and the config's account stays unchanged.
                val account = EwPolicySDK.PolicyAccount.values().find { it.number == no }
                if (account != null) {
                    dialog.config.setAccount(account)
                }
            }
            // The custom account needs both the name key and the email key. PolicyIsCNAccount is
            // optional and is false when missing.
            if (bundle.containsKey("PolicyCustomAccount") && bundle.containsKey("PolicyEmail")) {
                val accountName = bundle.getString("PolicyCustomAccount", "")
                val email = bundle.getString("PolicyEmail", "")
                val isCNAccount = bundle.getBoolean("PolicyIsCNAccount", false)
                dialog.config.setCustomAccount(accountName, email, isCNAccount)
            }
            if (bundle.containsKey("PolicyContentType")) {
                dialog.config.setContentType(bundle.getInt("PolicyContentType", PolicyContentBuilder.PRIVACY_POLICY))
            }
            // Must come last, because initContent loads config.content. Settings applied after it
            // would not reach the WebView.
            dialog.initContent()
            return dialog
        }

        fun setContentType(type: Int): PolicyContentDialogBuilder {
            // Stored under the key buildDialog reads, replacing any earlier type. Returns the
            // builder for chaining.
            args.putInt("PolicyContentType", type)
            return this
        }

        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): PolicyContentDialogBuilder {
            super.setOnDismissListener(onDismissListener)
            return this
        }
    }
}
