/*
 * Shows a health-advice dialog whose two buttons both acknowledge and close it, while outside
 * touches and all keys are ignored. The builder keeps its HealthTipsCallback in
 * dialogInstance.args slot 2 across saveState and restoreState. It hands that callback and the
 * fragment to each dialog it builds. onShow logs a popup event only on first display, not when the
 * dialog is rebuilt.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import callback.HealthTipsCallback
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

/** 健康游戏忠告。*/
internal class HealthTipsDialog private constructor(context: Context): Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    private var fragment: StateDialogFragment? = null
    private var listener: HealthTipsCallback? = null

    init {
        setContentView(R.layout.ew_policy_dialog_health_tips)

        findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // consumeKey returns true for every key, so Back cannot close the dialog.
        setOnKeyListener { dialog, keyCode, event -> consumeKey(dialog, keyCode, event) }
    }

    override fun onClick(v: View?) {
        // onClick does not check which view was clicked, so either button fires onAcknowledge.
        listener?.onAcknowledge()

        // Closes through the fragment, falling back to dismiss() when fragment is null or
        // dismissOnShowing() yields null.
        fragment?.dismissOnShowing()?:
        dismiss()
    }

    private fun consumeKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    class HealthTipsDialogBuilder: BaseDialogBuilder {

        private var listener: HealthTipsCallback? = null

        @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)"))
        constructor(context: Context): super(context, DialogEnum.healthTipsDialog)

        override fun onShow(rebuild: Boolean, dialog: Dialog) {
            // The popup_window event is logged only when rebuild is false.
            if (!rebuild) {
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf("popup_id" to "non_gametime"))
            }

            super.onShow(rebuild, dialog)
        }

        override fun saveState(): Bundle? {
            // restoreState reads the listener back from this same slot.
            dialogInstance.args[2] = listener

            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            (dialogInstance.args[2] as? HealthTipsCallback)?.let {
                setListener(it)
            }

            return super.restoreState(bundle)
        }

        override fun buildDialog(bundle: Bundle): Dialog {
            HealthTipsDialog(context).also {
                it.fragment = fragment
                it.listener = listener

                return it
            }
        }

        fun setListener(listener: HealthTipsCallback): HealthTipsDialogBuilder {
            this.listener = listener
            return this
        }
    }

    companion object {
        @JvmField
        internal var enabled = DialogEnum.healthTipsDialog.isEnabled()
    }
}
