/*
 * Hosts a builder's dialog in a DialogFragment so the dialog can be rebuilt after the activity is
 * recreated. Each DialogInstance is kept in a static map by its tag. A fragment the system
 * recreates has no builder, so onCreate looks up the instance by tag, asks it for a new builder
 * and lets that builder restore itself from the saved Bundle. Builder callbacks then follow the
 * fragment lifecycle.
 */
package com.ixtafen.policy.dialog.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * 支持实例状态保存的DialogFragment。
 * 因此它对应的Dialog基于{@link DialogFragment}创建，它可重建并跟随Fragment生命周期。
 */
class StateDialogFragment(): DialogFragment() {

    private var mBuilder: DialogBuilder? = null
    private var mInstance: DialogInstance? = null
    /**
     * Stays true for a fragment the system recreates, becomes false only through the builder
     * constructor, and is passed on to onShow.
     */
    private var rebuild = true
    /**
     * Set once onShow has run; a start after the app returns from the background shows no new dialog.
     */
    private var showReported = false

    internal constructor(builder: DialogBuilder, instance: DialogInstance) : this() {
        mBuilder = builder
        mInstance = instance
        rebuild = false
        register(instance)
    }

    class DialogState(size: Int) {
        var fragment: StateDialogFragment? = null
        val args: Array<Any?> = arrayOfNulls(size)
    }

    class DialogInstance(val tag: String, size: Int, val createBuilder: (Context) -> DialogBuilder) {

        /**
         * Outlives any one fragment because the instance stays in the static map, so builders keep
         * objects here that a Bundle cannot hold.
         */
        internal var state: DialogState = DialogState(size)
        val args get() = state.args
        internal var shown = false

        internal var clearOnDismiss = true

        fun setShowing(showing: Boolean) {
            shown = showing
        }

        /**
         * A dialog that is not showing may be shown.
         */
        fun isEnabled() = !shown

        internal fun attach(showingFragment: StateDialogFragment) {
            state.fragment = showingFragment
        }

        /**
         * With clearOnDismiss on, every arg slot is emptied, so stored listeners are not kept
         * after a real dismissal.
         */
        internal fun release() {
            state.fragment = null
            if (clearOnDismiss) {
                for (i in state.args.indices) {
                    state.args[i] = null
                }
            }
        }
    }

    interface DialogBuilder {

        fun onShow(rebuild: Boolean, dialog: Dialog)

        fun onDismiss(stateSaved: Boolean, dialog: DialogInterface)

        fun createDialog(): Dialog?

        fun saveState(): Bundle?

        fun restoreState(bundle: Bundle?): Boolean
    }

    /**
     * After state is saved, dismiss() would throw, so the state-loss variant is used.
     */
    fun dismissOnShowing() {
        if (isDetached || dialog == null) {
            return
        }

        if (isStateSaved) {
            dismissAllowingStateLoss()
        } else {
            dismiss()
        }
    }

    fun isShowing(): Boolean {
        if (isDetached) {
            return false
        }

        // After state is saved, any existing dialog counts as showing, whatever it reports.
        return dialog?.run { if (isStateSaved) {
            true
        } else {
            isShowing
        } } ?: false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mBuilder == null) {
            val instance = tag?.let{ getDialogs()[it] }
            if (instance == null) {
                // No instance is registered for this tag, so nothing can build the dialog and none
                // is shown.
                showsDialog = false
            } else {
                val ctx = activity ?: requireContext()
                val builder = instance.createBuilder(ctx)
                if (builder.restoreState(savedInstanceState)) {
                    mBuilder = builder
                    mInstance = instance
                } else {
                    showsDialog = false
                    dismissOnShowing()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mInstance?.attach(this)
        return mBuilder?.createDialog() ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again on each return to the foreground, and the flag limits onShow to once
        // per fragment.
        if (!showReported) dialog?.let{ mBuilder?.onShow(rebuild, it); showReported = true }
    }

    override fun onDismiss(dialog: DialogInterface) {
        mBuilder?.onDismiss(isStateSaved, dialog)

        // A dismissal while state is saved is part of recreation, so the instance keeps its args
        // for the next fragment.
        if (!isStateSaved) {
            (mInstance ?: tag?.let { getDialogs()[it] })?.release()
        }

        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mBuilder?.saveState()?.let { outState.putAll(it) }
        super.onSaveInstanceState(outState)
    }

    fun show(manager: FragmentManager) {
        if (manager.isDestroyed) {
            return
        }

        // A normal show commit would throw once state is saved, so the fragment is added allowing
        // state loss.
        if (manager.isStateSaved) {
            val trans = manager.beginTransaction()
            trans.add(this, mInstance?.tag)
            trans.commitAllowingStateLoss()
        } else {
            show(manager, mInstance?.tag)
        }
    }

    companion object {
        private val DIALOGS = HashMap<String, DialogInstance>()

        internal fun getDialogs() = DIALOGS
        internal fun register(instance: DialogInstance) {
            // The first instance registered under a tag is kept, and later ones with the same tag
            // are ignored.
            if (getDialogs().containsKey(instance.tag)) {
                return
            }
            getDialogs()[instance.tag] = instance
        }
    }
}
