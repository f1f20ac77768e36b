/*
 * Shows a network-error dialog whose two buttons notify an ActionCallback and then close it. The
 * settings button logs a click event, opens the system Settings screen and reports onCancel, while
 * the other button reports onConfirm. The builder carries the callback through dialogInstance.args
 * slot 2 across saveState and restoreState, and it logs a popup event only on first show. It also
 * overrides the listener setters so chained calls keep the NetworkErrorDialogBuilder type. A
 * companion holds an enabled flag read from the networkErrorDialog entry and a flag set through
 * setServerReachable.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import app.callback.ActionCallback
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

/** 网络错误提示。*/
class NetworkErrorDialog private constructor(context: Context): Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    private var fragment: StateDialogFragment? = null
    private var listener: ActionCallback? = null

    init {
        setContentView(R.layout.ew_policy_dialog_network_error)

        findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_goto_setting)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ew_policy_i_know -> {
                listener?.onConfirm()
            }
            R.id.ew_policy_goto_setting -> {
                EwEventSDK.eventPlatform.logEvent(context, "button_click", mapOf("button_id" to "goto_setting"))
                // Launches Settings with the dialog's own context before the listener is told
                // onCancel.
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
                listener?.onCancel()
            }
        }

        // Every click closes the dialog, even one whose id matches neither branch. dismiss() runs
        // when fragment is null or dismissOnShowing() yields null.
        fragment?.dismissOnShowing()?:
        dismiss()
    }

    class NetworkErrorDialogBuilder: BaseDialogBuilder {

        private var listener: ActionCallback? = null

        @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)"))
        constructor(context: Context): super(context, DialogEnum.networkErrorDialog)

        override fun onDismiss(stateSaved: Boolean, dialog: DialogInterface) {
            super.onDismiss(stateSaved, dialog)
        }

        override fun onShow(rebuild: Boolean, dialog: Dialog) {
            if (!rebuild) {
                // The popup_window event is logged only when rebuild is false.
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf("popup_id" to "networkError"))
            }

            super.onShow(rebuild, dialog)
        }

        override fun saveState(): Bundle? {
            dialogInstance.args[2] = listener

            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            (dialogInstance.args[2] as? ActionCallback)?.let {
                setListener(it)
            }

            return super.restoreState(bundle)
        }

        override fun buildDialog(bundle: Bundle): Dialog {
            NetworkErrorDialog(context).also {
                it.fragment = fragment
                it.listener = listener

                return it
            }
        }

        /**
         * Only narrows the return type, so a call chain can continue with setListener.
         */
        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): NetworkErrorDialogBuilder {
            super.setOnDismissListener(onDismissListener)
            return this
        }

        override fun setOnShowListener(onShowListener: DialogInterface.OnShowListener): NetworkErrorDialogBuilder {
            super.setOnShowListener(onShowListener)
            return this
        }

        fun setListener(listener: ActionCallback): NetworkErrorDialogBuilder {
            this.listener = listener
            return this
        }
    }

    companion object {
        /**
         * Written by setServerReachable; being in the companion, one value is shared by all
         * instances.
         */
        private var serverReachable = false
        @JvmField
        internal var enabled = DialogEnum.networkErrorDialog.isEnabled()
        fun setServerReachable(value: Boolean) {
            serverReachable = value
        }
    }
}
