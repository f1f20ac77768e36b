/*
 * Shows a two-button exit confirmation that cannot be dismissed by touching outside or by any key,
 * because its key listener consumes every event. Each click on continue or exit is forwarded to
 * the optional listener with the clicked view, and then the dialog closes.
 */
package com.ixtafen.policy.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.ixtafen.policy.R

class ExitConfirmDialog private constructor(context: Context) : BaseDialog(context), View.OnClickListener {
  private var clickListener: View.OnClickListener? = null

  init {
    val view = LayoutInflater.from(context).inflate(R.layout.ew_policy_dialog_auth_exit_confirm, null)
    view.findViewById<View>(R.id.ew_policy_continue)?.setOnClickListener(this)
    view.findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)
    setCanceledOnTouchOutside(false)
    setOnKeyListener { _, _, _ -> true }
    setView(view)
  }

  override fun onClick(v: View?) {
    clickListener?.onClick(v)
    dismiss()
  }

  class Builder(context: Context) {
    /**
     * The builder creates its one dialog up front, so create() returns that same instance every
     * time.
     */
    private val dialog = ExitConfirmDialog(context)

    fun create(): ExitConfirmDialog {
      return dialog
    }

    fun setOnClickListener(clickListener: View.OnClickListener): Builder {
      dialog.clickListener = clickListener
      return this
    }
  }
}
