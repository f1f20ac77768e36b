/*
 * Holds process-wide mutable policy state: the current auth mode, a static state object, and
 * single-bit flag constants.
 */
package com.ixtafen.policy.util

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.state.PolicyStaticState

object PolicyStateObj {

    const val STATE_PRIVATE_POLICY = 1L
    const val STATE_REAL_NAME_AUTH = 4L
    const val STATE_SHOWED_PRIVATE_POLICY = 8L

    var authState: EwPolicySDK.AuthMode = EwPolicySDK.AuthMode.UnAuth

    var state: PolicyStaticState = PolicyStaticState()
}
