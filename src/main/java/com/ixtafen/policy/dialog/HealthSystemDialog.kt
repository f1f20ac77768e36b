package com.ixtafen.policy.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.ixtafen.policy.R

class HealthSystemDialog private constructor(context: Context) : BaseDialog(context), View.OnClickListener {
  init {
    val view = LayoutInflater.from(context).inflate(R.layout.ew_policy_dialog_health_system, null)
    view.findViewById<View>(R.id.ew_policy_i_know)?.setOnClickListener(this)
    view.findViewById<View>(R.id.ew_policy_close)?.setOnClickListener(this)
    setCanceledOnTouchOutside(false)
    // Back and every other key are consumed, so only the two buttons close it.
    setOnKeyListener{ _, _, _ -> true }
    setView(view)
  }

  /**
   * Both buttons only dismiss; no callback is exposed.
   */
  override fun onClick(v: View?) {
    dismiss()
  }

  class Builder(context: Context) {
    private val dialog = HealthSystemDialog(context)

    /**
     * Always returns the same instance built with the builder.
     */
    fun create(): HealthSystemDialog {
      return dialog
    }
  }
}
