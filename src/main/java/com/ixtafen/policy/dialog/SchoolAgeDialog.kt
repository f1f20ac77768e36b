/*
 * Shows a school-age notice whose HTML text comes from a string resource formatted with an opening
 * sentence and an age, with its links made clickable. Touching outside the dialog and pressing
 * keys do not close it, so only its two buttons dismiss it. The nested builder is tied to
 * DialogEnum.schoolAgeDialog. It copies Bundle values into the dialog's fields, writes the
 * defaults back for any missing keys, and then calls initView.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import com.ixtafen.policy.dialog.fragment.DialogEnum
import com.ixtafen.policy.dialog.fragment.StateDialogFragment

@Suppress("DEPRECATION")
class SchoolAgeDialog(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener {
    private var dialogFragment: StateDialogFragment? = null

    private var age = 8
    private var iap = false
    private var openingSentence = "本游戏是一款休闲类游戏"

    private fun initView() {
        setContentView(R.layout.ew_policy_dialog_school_age)
        findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        setOnKeyListener { dialog, keyCode, event -> consumeKey(dialog, keyCode, event) }
        val text = findViewById<TextView>(R.id.ew_policy_school_age_msg)
        text.movementMethod = LinkMovementMethod.getInstance()
        // iap picks which of two message resources is used. Both are formatted with
        // openingSentence as the first argument and age as the second.
        val resId = if (iap) R.string.ew_policy_school_age_msg_iap else R.string.ew_policy_school_age_msg
        val content = context.resources.getString(resId, openingSentence, age)
        text.text = parseHtml(content)
    }

    @Suppress("DEPRECATION")
    private fun parseHtml(s: String): CharSequence {
        // The Html.fromHtml overload that takes a mode flag exists from API 24 (N). Older versions
        // use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(s)
        }
    }

    // Consumes every key so the dialog cannot be closed with the back key
    private  fun consumeKey(di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    /**
     * The confirm and close buttons both route here, so they behave the same.
     */
    override fun onClick(v: View?) {
        dialogFragment?.dismissOnShowing() ?: dismiss()
    }

    class SchoolAgeDialogBuilder @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)")) constructor(context: Context) : BaseDialogBuilder(context, DialogEnum.schoolAgeDialog) {

        override fun onShow(restored: Boolean, dialog: Dialog) {
            if (!restored) {
                EwEventSDK.eventPlatform.logEvent(context, "popup_window", mapOf(
                    "popup_id" to "schoolAge"
                ))
            }
            super.onShow(restored, dialog)
        }

        override fun buildDialog(bundle: Bundle): Dialog {
            val dialog = SchoolAgeDialog(context)
            // Each key is either read into the dialog or, when absent, filled with the dialog's
            // default, so afterwards the bundle holds all three values. For example, an empty
            // bundle gains Age 8 and IAP false.
            if (bundle.containsKey("Age")) {
                dialog.age = bundle.getInt("Age", 8)
            } else {
                bundle.putInt("Age", dialog.age)
            }
            if (bundle.containsKey("OpeningSentence")) {
                dialog.openingSentence = bundle.getString("OpeningSentence", "本游戏是一款休闲类游戏")
            } else {
                bundle.putString("OpeningSentence", dialog.openingSentence)
            }
            if (bundle.containsKey("IAP")) {
                dialog.iap = bundle.getBoolean("IAP", false)
            } else {
                bundle.putBoolean("IAP", dialog.iap)
            }
            // Runs after the fields are set, because initView formats the message from them.
            dialog.initView()
            return dialog
        }

        override fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): SchoolAgeDialogBuilder {
            super.setOnDismissListener(onDismissListener)
            return this
        }
    }
}
