/*
 * Builds a dialog from a Bundle of settings and shows it either directly or, inside a
 * FragmentActivity, through a StateDialogFragment that can rebuild it after recreation. The
 * fragment drives createDialog, onShow, onDismiss, saveState and restoreState. The shared
 * DialogInstance carries the shown flag and the listeners across recreation.
 */
package com.ixtafen.policy.dialog.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.content.DialogInterface.OnShowListener
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixtafen.policy.dialog.fragment.StateDialogFragment.DialogBuilder
import com.ixtafen.policy.dialog.fragment.StateDialogFragment.DialogInstance

abstract class BaseDialogBuilder internal constructor(val context: Context,
                                                      val dialogInstance: DialogInstance) : DialogBuilder {

    internal val args = Bundle()

    internal var dismissListener: DialogInterface.OnDismissListener? = null
    internal var showListener: DialogInterface.OnShowListener? = null

    internal var fragment: StateDialogFragment? = null

    /**
     * When stateSaved is true the dismissal comes from saving state, so the listener is skipped
     * and shown stays true, which keeps show() from adding a duplicate fragment.
     */
    override fun onDismiss(stateSaved: Boolean, dialog: DialogInterface) {
        if (!stateSaved) {
            dismissListener?.onDismiss(dialog)
            dialogInstance.shown = false
        }
    }

    override fun onShow(rebuild: Boolean, dialog: Dialog) {
        showListener?.onShow(dialog)
        dialogInstance.shown = true
    }

    /**
     * A missing key reads as 0, so window flags are only added or cleared when they were set.
     */
    override fun createDialog() = buildDialog(args).apply {
        var flag = args.getInt("addWindowFlagsTag")
        if (flag != 0) {
            window?.addFlags(flag)
        }

        flag = args.getInt("clearWindowFlagsTag")
        if (flag != 0) {
            window?.clearFlags(flag)
        }
    }

    /**
     * Listeners cannot go into a Bundle, so they are kept in args slots 0 and 1, which means the
     * instance needs at least two slots.
     */
    override fun saveState(): Bundle? = args.apply {
        dialogInstance.args[0] = dismissListener
        dialogInstance.args[1] = showListener
    }

    /**
     * Returning false makes the recreated fragment stop showing a dialog and dismiss itself.
     */
    override fun restoreState(bundle: Bundle?): Boolean {
        if (bundle?.getBoolean("supportInstanceStateTag", false) != true) {
            return false
        }

        (dialogInstance.args[0] as? OnDismissListener)?.let { setOnDismissListener(it) }

        (dialogInstance.args[1] as? OnShowListener)?.let { setOnShowListener(it) }

        args.putAll(bundle)
        return true
    }

    /**
     * Outside a FragmentActivity the dialog is shown plainly and does not survive recreation.
     */
    fun show() {
        if (context is FragmentActivity) {
            if (!args.getBoolean("supportInstanceStateTag", false) || !dialogInstance.shown) {
                fragment = StateDialogFragment(this, dialogInstance)
                fragment!!.show(context.supportFragmentManager)
            }
        } else {
            createDialog().apply {
                setOnShowListener(showListener)
                setOnDismissListener(dismissListener)
            }.show()
        }
    }

    internal abstract fun buildDialog(bundle: Bundle): Dialog

    /**
     * Skips the window flags and the listeners that createDialog and show apply.
     */
    @Deprecated(message = "为支持屏幕旋转，方法已废弃", replaceWith = ReplaceWith("show()"))
    fun createLegacyDialog(): Dialog {
        return buildDialog(args)
    }

    fun addArgs(bundle: Bundle) = apply{ args.putAll(bundle) }

    open fun setOnDismissListener(onDismissListener: OnDismissListener) = apply{
        dismissListener = onDismissListener
    }

    open fun setOnShowListener(onShowListener: OnShowListener) = apply{ showListener = onShowListener }
}
