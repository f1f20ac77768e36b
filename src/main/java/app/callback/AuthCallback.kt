/*
 * Receives authentication success, failure with a message, or a start event with mode, time and
 * order flag.
 */
package app.callback

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.dialog.RealNameAuthDialog

interface AuthCallback {
    fun onSuccess()
    fun onFailed(msg: RealNameAuthDialog.AuthFailedMsg)
    fun onAuthStarted(mode: EwPolicySDK.AuthMode, time: Long, isHasOrder: Boolean)
}
