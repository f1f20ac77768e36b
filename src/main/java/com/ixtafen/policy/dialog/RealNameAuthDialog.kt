/*
 * Asks for a name and ID card number and records how the user was authenticated. AuthDialogBuilder
 * gives the dialog two actions. Submit runs verify, which checks the input locally, asks the
 * verification service on a worker thread and then, on the main thread, calls record and the
 * AuthModeCallback. Close either skips authentication under DebugSwitch.isSkipAuth or opens
 * AuthExitDialog with the same callback, listener and arguments. saveState and restoreState carry
 * the callback and listener in argument slots 2 and 3, and idlingResource is busy while a request
 * runs.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.callback.AuthModeCallback
import app.callback.StateQuery
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment
import com.ixtafen.policy.test.AuthIdlingResource
import com.ixtafen.policy.util.DebugSwitch
import com.ixtafen.policy.util.EwAuthUtil
import com.ixtafen.policy.util.LocalAuth
import com.ixtafen.policy.util.PolicyStateObj
import com.ixtafen.policy.util.SharedPreferencesUtil
import com.ixtafen.policy.util.ToastUtil
import kotlin.concurrent.thread

/** 实名认证：姓名与身份证号。*/
class RealNameAuthDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {

    class AuthFailedMsg(val msg: String)

    private var fragment: StateDialogFragment? = null
    private var onSubmit: ((name: String, idCardNo: String) -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    init {
        setContentView(R.layout.ew_policy_dialog_real_name_auth)

        findViewById<View>(R.id.ew_policy_submit)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Every key is consumed, so only the buttons close the dialog.
        setOnKeyListener { _, _, _ -> true }
    }

    /**
     * Submitting does not close the dialog; verify closes it only when it has a mode. A missing
     * field is passed as empty text.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ew_policy_submit -> onSubmit?.invoke(
                findViewById<EditText>(R.id.ew_policy_name)?.text?.trim()?.toString().orEmpty(),
                findViewById<EditText>(R.id.ew_policy_id_card)?.text?.trim()?.toString().orEmpty()
            )
            R.id.ew_policy_close -> {
                onClose?.invoke()
                close()
            }
        }
    }

    /**
     * Used by the close button and by verify after a result; without a fragment, or when
     * dismissOnShowing yields null, the dialog dismisses itself.
     */
    private fun close() {
        fragment?.dismissOnShowing() ?: dismiss()
    }

    class AuthDialogBuilder(context: Context) : BaseDialogBuilder(context, DialogEnum.realNameAuthDialog) {

        private var callback: AuthModeCallback? = null
        private var realNameListener: StateQuery? = null

        override fun onShow(rebuild: Boolean, dialog: Dialog) {
            if (!rebuild) {
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf("popup_id" to "realNameAuth"))
            }
            super.onShow(rebuild, dialog)
        }

        override fun saveState(): Bundle? {
            // Slots 2 and 3 are shared with the exit dialog, which keeps the same two values there.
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

        /**
         * The callback and listener are copied, so the actions keep the values set at build time;
         * submit also gets the bundle, which verify checks for an AppId.
         */
        override fun buildDialog(bundle: Bundle): Dialog {
            val cb = callback
            val listener = realNameListener
            return RealNameAuthDialog(context).also {
                it.fragment = fragment
                it.onSubmit = { name, idCardNo -> verify(it, cb, bundle, name, idCardNo) }
                // With isSkipAuth on, SkippedAuth is recorded without an ID number, so no
                // birthday, gender or real-name flag is written, and the login is reported as
                // successful. Either way, the dialog closes after this action.
                it.onClose = {
                    if (DebugSwitch.isSkipAuth) {
                        record(EwPolicySDK.AuthMode.SkippedAuth, null)
                        cb?.onModeChanged(EwPolicySDK.AuthMode.SkippedAuth)
                        cb?.onLoginOk()
                    } else {
                        AuthExitDialog.AuthExitDialogBuilder(context)
                            .setCallback(cb)
                            .setRealNameListener(listener)
                            .addArgs(bundle)
                            .show()
                    }
                }
            }
        }

        /**
         * The number must pass the local check first. Then the verification service is asked on a
         * worker thread; without an app id, or when the service can't be reached, the local check
         * stands. A minor outside the play window is reported as a failed login.
         */
        private fun verify(dialog: RealNameAuthDialog, cb: AuthModeCallback?, bundle: Bundle, name: String, idCardNo: String) {
            // Bad input stops here on the calling thread with a toast and onLoginFail; nothing is
            // recorded, and the dialog stays open for another try.
            if (name.isEmpty() || !LocalAuth.checkIDCardNo(idCardNo)) {
                ToastUtil.showShortToast(context, R.string.ew_policy_auth_invalid)
                cb?.onLoginFail()
                return
            }
            // An AppId set with setAppId takes precedence over EwAuthUtil.getEwAppId.
            val appId = bundle.getString("AppId") ?: EwAuthUtil.getEwAppId(context)
            // Busy from before the thread starts until the worker has posted its result.
            idlingResource.setIdleState(false)
            thread {
                val token = appId?.let { EwAuthUtil.gainAccessToken(it) }
                val reply = token?.let { EwAuthUtil.getIdCardVerify("${EwAuthUtil.authHost}/idcard/verify", idCardNo, name, it) }
                // When data.pass is false or missing, for example {"data":{"pass":false}}, the
                // mode is null and the login fails even though the local check passed.
                val mode = when {
                    reply == null -> EwPolicySDK.AuthMode.LocalIDCardNoAuth
                    reply.optJSONObject("data")?.optBoolean("pass") == true -> EwPolicySDK.AuthMode.RealAuth
                    else -> null
                }
                // The toast, the dialog and the callback are used from the main looper, so the
                // result is posted there.
                Handler(Looper.getMainLooper()).post {
                    if (mode == null) {
                        ToastUtil.showShortToast(context, R.string.ew_policy_auth_failed)
                        cb?.onLoginFail()
                    } else {
                        record(mode, idCardNo)
                        dialog.close()
                        cb?.onModeChanged(mode)
                        // The mode is recorded and reported before the game-time check, so a user
                        // outside the play window stays recorded but still gets onLoginFail.
                        if (EwPolicySDK.isGameTime(context)) cb?.onLoginOk() else cb?.onLoginFail()
                    }
                }
                idlingResource.setIdleState(true)
            }
        }

        /**
         * Keeps what EwPolicySDK reads back: the auth mode, and with an ID number the birthday and
         * the gender, marked by the real-name flag.
         */
        private fun record(mode: EwPolicySDK.AuthMode, idCardNo: String?) {
            EwPolicySDK.loadPolicyState(context)
            if (idCardNo != null) {
                // A value that LocalAuth cannot derive is skipped rather than stored.
                LocalAuth.getBirthday(idCardNo)?.let { SharedPreferencesUtil.setSharePreferValue(context, "user_birthday", it) }
                LocalAuth.isGirl(idCardNo)?.let { SharedPreferencesUtil.setSharePreferValue(context, "user_sex", it) }
                PolicyStateObj.state.addFlag(PolicyStateObj.STATE_REAL_NAME_AUTH)
            }
            // Preferences keep mode.value, while the user property gets mode.name.
            SharedPreferencesUtil.setSharePreferValue(context, "auth_state", mode.value)
            PolicyStateObj.authState = mode
            EwEventSDK.eventPlatform.setUserProperty(context, "auth_mode", mode.name)
        }

        fun setCallback(callback: AuthModeCallback?) = apply { this.callback = callback }

        fun setRealNameListener(realNameListener: StateQuery?) = apply { this.realNameListener = realNameListener }

        fun setAppId(appId: String) = apply { args.putString("AppId", appId) }

        /**
         * The dialog alone, shown without a fragment.
         */
        fun build(): Dialog = buildDialog(args)
    }

    companion object {
        /**
         * Busy while the verification service is asked.
         */
        @JvmStatic
        val idlingResource = AuthIdlingResource()
    }
}
