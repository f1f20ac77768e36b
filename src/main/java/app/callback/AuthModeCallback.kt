/*
 * Receives login success or failure and each change of authentication mode.
 */
package app.callback

import com.ixtafen.policy.EwPolicySDK

interface AuthModeCallback {
    fun onLoginOk()
    fun onLoginFail()

    fun onModeChanged(mode: EwPolicySDK.AuthMode)
}
