/*
 * Shows a confirmation dialog for leaving the privacy policy, with its title, message and button
 * texts taken from one of two string sets according to a publish-area value. The builder saves its
 * RetryCallback and link handler in dialogInstance.args slots 2 and 3 and restores them from the
 * same slots. On first build, buildDialog stores the publish area in the bundle so that a rebuild
 * reuses it. It then installs a ClickFilter and only after that calls bindViews. The exit button
 * reports onRetry and clears the args, while the back button reopens PrivatePolicyDialog with the
 * same callback, link handler and bundle.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.callback.ClickFilter
import app.callback.RetryCallback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

/** 退出隐私协议确认。*/
internal class PolicyExitDialog private constructor(context: Context): Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    /**
     * Assigned by the builder before bindViews runs.
     */
    private var fragment: StateDialogFragment? = null
    private var clickListener: ClickFilter? = null
    /**
     * Starts as EwPolicySDK.getVersion(); buildDialog may replace it from the bundle before the
     * views are bound.
     */
    private var publishArea = EwPolicySDK.getVersion()

    /**
     * Texts are chosen once here from publishArea, so changing publishArea after this call leaves
     * them as they are.
     */
    private fun bindViews() {
        setContentView(R.layout.ew_policy_dialog_policy_exit_confirm)
        // A publishArea of 1 selects the plain string resources; any other value selects the _gp
        // variants.
        val isChina = publishArea == 1

        findViewById<TextView>(R.id.ew_exit_confirm_title).setText(if (isChina) R.string.ew_policy_exit_policy_confirm_title else R.string.ew_policy_exit_policy_confirm_title_gp)
        findViewById<TextView>(R.id.ew_exit_confirm_desc).setText(if (isChina) R.string.ew_policy_exit_policy_confirm_msg else R.string.ew_policy_exit_policy_confirm_msg_gp)
        findViewById<TextView>(R.id.ew_policy_back).setText(if (isChina) R.string.ew_policy_back else R.string.ew_policy_back_gp)
        findViewById<TextView>(R.id.ew_policy_exit).setText(if (isChina) R.string.ew_policy_exit_game else R.string.ew_policy_exit_game_gp)

        findViewById<View>(R.id.ew_policy_back)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { dialog, keyCode, event -> consumeKeyEvent(dialog, keyCode, event) }
    }

    override fun onClick(v: View?) {
        // The dialog closes only when the filter returns true; with a null filter the comparison
        // is false, so nothing closes.
        if (clickListener?.onClick(v) == true) {
            fragment?.dismissOnShowing()?:
            dismiss()
        }
    }

    /**
     * Returns true for every key, so Back is swallowed.
     */
    private fun consumeKeyEvent(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    class PolicyExitDialogBuilder: BaseDialogBuilder {

        private var callback: RetryCallback? = null
        private var linkHandler: ((URLSpan) -> URLSpan)? = null

        constructor(context: Context): super(context, DialogEnum.exitConfirmPolicyDialog)

        override fun saveState(): Bundle? {
            dialogInstance.args[2] = callback
            dialogInstance.args[3] = linkHandler

            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            (dialogInstance.args[2] as? RetryCallback)?.let {
                setCallback(it)
            }
            (dialogInstance.args[3] as? ((URLSpan) -> URLSpan))?.let {
                setLinkHandler(it)
            }

            return super.restoreState(bundle)
        }

        override fun buildDialog(bundle: Bundle): PolicyExitDialog {
            val cb = callback
            val handler = linkHandler
            PolicyExitDialog(context).also {
                it.fragment = fragment
                // On first build the bundle lacks PublishArea and receives the dialog's current
                // value. On a rebuild the stored value wins: a bundle holding 1 keeps the first
                // string set even if getVersion() now returns something else.
                if (bundle.containsKey("PublishArea")) {
                    it.publishArea = bundle.getInt("PublishArea", EwPolicySDK.getVersion())
                }else {
                    bundle.putInt("PublishArea", it.publishArea)
                }
                it.clickListener = object: ClickFilter {
                    override fun onClick(v: View?): Boolean {
                        when (v?.id) {
                            R.id.ew_policy_exit -> {
                                cb?.onRetry()
                                // Clears every args slot, dropping the saved callback and link
                                // handler.
                                dialogInstance.args.fill(null)

                                DialogEnum.privatePolicyDialog.setShowing(false)
                            }
                            R.id.ew_policy_back -> {
                                // Marks the privatePolicyDialog entry as not showing before a new
                                // PrivatePolicyDialog is shown with the same bundle, which already
                                // carries PublishArea.
                                DialogEnum.privatePolicyDialog.setShowing(false)
                                PrivatePolicyDialog.Builder(context).apply {
                                    cb?.let {
                                        setCallback(it)
                                    }
                                    handler?.let {
                                        setLinkHandler(it)
                                    }
                                }.addArgs(bundle).show()
                            }
                        }

                        // Both buttons, and any other view, return true, so every click closes
                        // this dialog.
                        return true
                    }
                }
                // Runs after publishArea and clickListener are set, because bindViews reads
                // publishArea to pick the texts.
                it.bindViews()

                return it
            }
        }

        fun setLinkHandler(linkHandler: ((URLSpan) -> URLSpan)?): PolicyExitDialogBuilder {
            this.linkHandler = linkHandler
            return this
        }

        fun setCallback(callback: RetryCallback?): PolicyExitDialogBuilder {
            this.callback = callback
            return this
        }
    }
}
