/*
 * Shows the first-launch privacy policy and user agreement dialog and records the user's answer.
 * The Builder creates the dialog in buildDialog, giving it the fragment, two click actions and the
 * publish area from the bundle, and bindViews fills the texts and wires both buttons to onClick.
 * Agreeing sets the private-policy flag and calls the retry callback's onDismiss. Disagreeing
 * opens PolicyExitDialog with the same callback, link handler and arguments. The callback and link
 * handler are not bundle values, so saveState and restoreState carry them in argument slots 2 and
 * 3.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import app.callback.RetryCallback
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment
import com.ixtafen.policy.util.PolicyStateObj

/** 隐私政策与用户协议：首次启动时请用户同意。*/
class PrivatePolicyDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    /**
     * Set only by the Builder; when it is null, or its dismissOnShowing yields null, the dialog
     * calls dismiss itself.
     */
    private var fragment: StateDialogFragment? = null
    private var onAgree: (() -> Unit)? = null
    private var onDisagree: (() -> Unit)? = null

    /**
     * Publish area 1 uses the China texts, any other area the _gp texts. Each link of the message
     * is replaced by the span that the link handler makes of it.
     */
    @Suppress("DEPRECATION")
    private fun bindViews(isChina: Boolean, linkHandler: ((URLSpan) -> URLSpan)?) {
        // Has to come before the findViewById calls below; without the layout they return null and
        // their steps are skipped.
        setContentView(R.layout.ew_policy_dialog_private_policy)

        findViewById<TextView>(R.id.ew_policy_title)?.setText(if (isChina) R.string.ew_policy_private_title else R.string.ew_policy_private_title_gp)
        val text = SpannableStringBuilder(Html.fromHtml(context.getString(if (isChina) R.string.ew_policy_private_msg else R.string.ew_policy_private_msg_gp)))
        // getSpans returns an array, so spans can be removed and added while looping over it.
        // Start, end and flags are read before removeSpan because a removed span has no position
        // left.
        linkHandler?.let { handler ->
            for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
                val start = text.getSpanStart(span)
                val end = text.getSpanEnd(span)
                val flags = text.getSpanFlags(span)
                text.removeSpan(span)
                text.setSpan(handler(span), start, end, flags)
            }
        }
        findViewById<TextView>(R.id.ew_policy_private_msg)?.also {
            it.text = text
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<TextView>(R.id.ew_policy_agree)?.setText(if (isChina) R.string.ew_policy_agree else R.string.ew_policy_agree_gp)
        findViewById<TextView>(R.id.ew_policy_disagree)?.setText(if (isChina) R.string.ew_policy_disagree else R.string.ew_policy_disagree_gp)

        findViewById<View>(R.id.ew_policy_agree)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_disagree)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Every key is consumed, so only the two buttons close the dialog.
        setOnKeyListener { _, _, _ -> true }
    }

    /**
     * The matching action runs before the dialog closes; for any other or a null view, only the
     * closing step runs.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ew_policy_agree -> onAgree?.invoke()
            R.id.ew_policy_disagree -> onDisagree?.invoke()
        }
        fragment?.dismissOnShowing() ?: dismiss()
    }

    class Builder(context: Context) : BaseDialogBuilder(context, DialogEnum.privatePolicyDialog) {

        private var callback: RetryCallback? = null
        private var linkHandler: ((URLSpan) -> URLSpan)? = null

        /**
         * A show with rebuild true adds no second popup_window event.
         */
        override fun onShow(rebuild: Boolean, dialog: Dialog) {
            if (!rebuild) {
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf("popup_id" to "privatePolicy"))
            }
            super.onShow(rebuild, dialog)
        }

        override fun saveState(): Bundle? {
            // Slots 2 and 3 are shared with the exit dialog, which keeps the same two values there.
            dialogInstance.args[2] = callback
            dialogInstance.args[3] = linkHandler

            return super.saveState()
        }

        /**
         * With as?, a slot that is null or holds another type changes nothing, and the builder
         * keeps its current value; for slot 3, only that the value is a function is checked,
         * because its argument types are erased.
         */
        override fun restoreState(bundle: Bundle?): Boolean {
            (dialogInstance.args[2] as? RetryCallback)?.let {
                setCallback(it)
            }
            @Suppress("UNCHECKED_CAST")
            (dialogInstance.args[3] as? ((URLSpan) -> URLSpan))?.let {
                setLinkHandler(it)
            }

            return super.restoreState(bundle)
        }

        /**
         * The callback and link handler are copied here, so the click actions keep the values set
         * at build time. Without setType, the area comes from EwPolicySDK.getVersion(): 1 gives
         * the China texts, and 2 gives the _gp ones.
         */
        override fun buildDialog(bundle: Bundle): Dialog {
            val cb = callback
            val handler = linkHandler
            // Kept in the bundle, so the exit dialog and this dialog reopened from it show the same
            // area's texts.
            if (!bundle.containsKey("PublishArea")) {
                bundle.putInt("PublishArea", EwPolicySDK.getVersion())
            }
            return PrivatePolicyDialog(context).also {
                it.fragment = fragment
                // The policy state is loaded and the private-policy flag is added before the
                // callback's onDismiss runs.
                it.onAgree = {
                    EwPolicySDK.loadPolicyState(context)
                    PolicyStateObj.state.addFlag(PolicyStateObj.STATE_PRIVATE_POLICY)
                    cb?.onDismiss()
                }
                // The exit dialog gets this bundle's arguments, PublishArea included, and onClick
                // closes this dialog afterwards.
                it.onDisagree = {
                    PolicyExitDialog.PolicyExitDialogBuilder(context)
                        .setCallback(cb)
                        .setLinkHandler(handler)
                        .addArgs(bundle)
                        .show()
                }
                it.bindViews(bundle.getInt("PublishArea") == 1, handler)
            }
        }

        /**
         * 1 shows the China texts, any other value the texts for other areas.
         */
        fun setType(type: Int) = apply { args.putInt("PublishArea", type) }

        fun setCallback(callback: RetryCallback?) = apply { this.callback = callback }

        fun setLinkHandler(linkHandler: ((URLSpan) -> URLSpan)?) = apply { this.linkHandler = linkHandler }

        /**
         * Another name for setLinkHandler that does not accept null.
         */
        fun setUrlSpanReplacer(replacer: (URLSpan) -> URLSpan) = setLinkHandler(replacer)
    }
}
