/*
 * Checks network connectivity through PolicyHttpUtil and shows an error dialog when it is down.
 * Callers register either a ready NetworkErrorDialog or a callback that configures a fresh dialog
 * builder, then call isAvailable().
 */
package com.ixtafen.policy.builder

import android.content.Context

import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.util.PolicyHttpUtil

class NetworkAvailableBuilder(private val context: Context) {
  companion object {
    internal var available = false
  }

  private var callback: ((NetworkErrorDialog.NetworkErrorDialogBuilder) -> Unit)? = null
  private var dialog: NetworkErrorDialog? = null

  /**
   * The two registrations are independent, so when a dialog and a callback are both set, both are
   * shown. The callback path builds a new legacy dialog on each call.
   */
  private fun showDialog() {
    dialog?.show()

    callback?.let { block ->
      val builder = NetworkErrorDialog.NetworkErrorDialogBuilder(context)
      block.invoke(builder)

      val legacyDialog = builder.createLegacyDialog()
      if (!legacyDialog.isShowing) {
        legacyDialog.show()
      }
    }
  }

  fun isAvailable(): Boolean {
    val networkState = PolicyHttpUtil.isNetworkAvailable(context)
    if (!networkState) {
      showDialog()
    }
    return networkState
  }

  /**
   * 网络不可用时弹窗回调
   */
  fun setDialogOnUnAvailable(builder: ((NetworkErrorDialog.NetworkErrorDialogBuilder) -> Unit)): NetworkAvailableBuilder {
    callback = builder
    return this
  }

  fun setDialogOnUnAvailable(dialog: NetworkErrorDialog): NetworkAvailableBuilder {
    this.dialog = dialog
    return this
  }
}
