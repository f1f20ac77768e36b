/*
 * Shows a localized confirmation before leaving the policy flow, with CN or GP strings chosen by
 * publish area. The builder holds one dialog whose view is only inflated in create(), so
 * setPublishArea and setListener must come before it. Outside touches and keys are blocked, so
 * closing depends on the listener.
 */
package com.ixtafen.policy.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.interf.OnDialogClickListener

class ExitConfirmPolicyDialog private constructor(context: Context) : BaseDialog(context), View.OnClickListener {
  private var clickListener: OnDialogClickListener? = null
  @EwPolicySDK.PublishArea
  private var publishArea = EwPolicySDK.publishArea

  private fun beforeCreate() {
    val view = LayoutInflater.from(context).inflate(R.layout.ew_policy_dialog_policy_exit_confirm, null)
    // Publish area 1 uses the CN texts, any other area the GP texts
    val cn = publishArea == 1

    view.findViewById<TextView>(R.id.ew_exit_confirm_title).setText(if(cn){
      R.string.ew_policy_exit_policy_confirm_title
    }else{
      R.string.ew_policy_exit_policy_confirm_title_gp
    })
    view.findViewById<TextView>(R.id.ew_exit_confirm_desc).setText(if(cn){
      R.string.ew_policy_exit_policy_confirm_msg
    }else{
      R.string.ew_policy_exit_policy_confirm_msg_gp
    })
    view.findViewById<TextView>(R.id.ew_policy_back).setText(if(cn){
      R.string.ew_policy_back
    }else{
      R.string.ew_policy_back_gp
    })
    view.findViewById<TextView>(R.id.ew_policy_exit).setText(if(cn){
      R.string.ew_policy_exit_game
    }else{
      R.string.ew_policy_exit_game_gp
    })

    view.findViewById<View>(R.id.ew_policy_back)?.setOnClickListener(this)
    view.findViewById<View>(R.id.ew_policy_exit)?.setOnClickListener(this)

    setCanceledOnTouchOutside(false)
    setOnKeyListener { _, _, _ -> true }
    setView(view)
  }

  override fun onClick(v: View) {
    // The dialog dismisses only when the listener returns true, so with no listener set, clicks
    // leave it open.
    if (clickListener?.onClick(v) == true) {
      dismiss()
    }
  }

  class Builder(context: Context) {
    private val dialog = ExitConfirmPolicyDialog(context)

    fun create(): ExitConfirmPolicyDialog {
      // Each create() call inflates and sets a new view, reading publishArea as it stands at that
      // moment.
      dialog.beforeCreate()
      return dialog
    }

    fun setListener(clickListener: OnDialogClickListener): Builder {
      dialog.clickListener = clickListener
      return this
    }

    fun setPublishArea(@EwPolicySDK.PublishArea publishArea: Int): Builder {
      dialog.publishArea = publishArea
      return this
    }
  }
}
