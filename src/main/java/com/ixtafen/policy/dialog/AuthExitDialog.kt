/*
 * Shows a two-button confirmation dialog that ignores outside touches and every key, so only its
 * buttons close it. The builder keeps its AuthModeCallback and StateQuery in dialogInstance.args
 * slots 2 and 3 on saveState and reads them back on restoreState, so a rebuilt dialog keeps its
 * handlers. buildDialog points the dialog's clickListener at handleButtonClick, and the dialog
 * closes itself after that listener runs. The continue button reopens RealNameAuthDialog with the
 * same callbacks and bundle, while the exit button reports the outcome and clears the shared args.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import app.callback.AuthModeCallback
import app.callback.StateQuery
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

/** 退出防沉迷确认。*/
internal class AuthExitDialog private constructor(context: Context): Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    /**
     * Set by the builder; when present, closing goes through it instead of a plain dismiss.
     */
    private var fragment: StateDialogFragment? = null
    private var clickListener: View.OnClickListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_auth_exit_confirm)

        findViewById<View>(R.id.ew_policy_continue)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // consumeKey returns true for every key, Back included, so the key is swallowed and the
        // dialog stays open.
        setOnKeyListener { dialog, keyCode, event -> consumeKey(dialog, keyCode, event) }
    }

    override fun onClick(v: View?) {
        clickListener?.onClick(v)

        // The elvis falls back to dismiss() when fragment is null or when dismissOnShowing()
        // yields null.
        fragment?.dismissOnShowing()?:
        dismiss()
    }

    private fun consumeKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    class AuthExitDialogBuilder: BaseDialogBuilder {

        private var callback: AuthModeCallback? = null
        private var realNameListener: StateQuery? = null

        constructor(context: Context): super(context, DialogEnum.exitConfirmDialog)

        override fun saveState(): Bundle? {
            // restoreState reads these same indices, so the two methods must stay in step.
            dialogInstance.args[2] = callback
            dialogInstance.args[3] = realNameListener

            return super.saveState()
        }

        override fun restoreState(bundle: Bundle?): Boolean {
            (dialogInstance.args[2] as? AuthModeCallback)?.let {
                setCallback(it)
            }
            (dialogInstance.args[3] as? StateQuery)?.let {
                setRealNameListener(it)
            }

            return super.restoreState(bundle)
        }

        override fun buildDialog(bundle: Bundle): AuthExitDialog {
            // The callback is captured at build time, so a later setCallback does not reach this
            // dialog's click handler.
            val cb = callback
            AuthExitDialog(context).let {
                it.fragment = fragment
                it.clickListener = View.OnClickListener { v ->
                    handleButtonClick(cb, bundle, v)
                }
                return it
            }
        }

        private fun handleButtonClick(callback: AuthModeCallback?, bundle: Bundle, v: View?) {
            when (v?.id) {
                R.id.ew_policy_continue -> {
                    // Marks the realNameAuthDialog entry as not showing, then shows a new
                    // RealNameAuthDialog built from this builder's bundle.
                    DialogEnum.realNameAuthDialog.setShowing(false)

                    RealNameAuthDialog.AuthDialogBuilder(context).also {
                        callback?.let {cb ->
                            it.setCallback(cb)
                        }

                        realNameListener?.let {listener ->
                            it.setRealNameListener(listener)
                        }
                    }.addArgs(bundle).show()
                }
                R.id.ew_policy_exit -> {
                    // The user property is written only when the bundle lacks CloseAuthMode or
                    // holds false for it.
                    if (!bundle.getBoolean("CloseAuthMode", false)) {
                        EwEventSDK.eventPlatform.setUserProperty(context, "auth_mode", "UnAuth")
                    }
                    callback?.onLoginOk()
                    // Clears every args slot, including the saved callbacks, so a later restore
                    // finds nothing to reinstate.
                    dialogInstance.args.fill(null)

                    DialogEnum.realNameAuthDialog.setShowing(false)
                }
            }
        }

        fun setCallback(callback: AuthModeCallback?): AuthExitDialogBuilder {
            this.callback = callback
            return this
        }

        fun setRealNameListener(realNameListener: StateQuery?): AuthExitDialogBuilder {
            this.realNameListener = realNameListener
            return this
        }
    }
}
