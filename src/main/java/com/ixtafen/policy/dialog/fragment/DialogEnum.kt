/*
 * Holds one StateDialogFragment.DialogInstance per dialog type. Each instance pairs a name and a
 * number with a lambda that creates the matching builder from its argument. Builders pass their
 * instance to BaseDialogBuilder to identify their dialog.
 */
package com.ixtafen.policy.dialog.fragment

import com.ixtafen.policy.dialog.AuthExitDialog
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.dialog.PolicyContentDialog
import com.ixtafen.policy.dialog.PolicyExitDialog
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import com.ixtafen.policy.dialog.SchoolAgeDialog

object DialogEnum {
    val schoolAgeDialog = StateDialogFragment.DialogInstance("SchoolAgeDialog", 4) { SchoolAgeDialog.SchoolAgeDialogBuilder(it) }
    val policyContentDialog = StateDialogFragment.DialogInstance("PolicyContentDialog", 4) { PolicyContentDialog.PolicyContentDialogBuilder(it) }
    /**
     * clearOnDismiss is turned off on exactly the four instances that make up the two
     * state-sharing pairs. The other instances keep the default.
     */
    val privatePolicyDialog = StateDialogFragment.DialogInstance("PrivatePolicyDialog", 4) { PrivatePolicyDialog.Builder(it) }.apply{
        clearOnDismiss = false
    }
    // Shares its state with the private policy dialog
    val exitConfirmPolicyDialog =
        StateDialogFragment.DialogInstance("ExitConfirmPolicyDialog", 0) { PolicyExitDialog.PolicyExitDialogBuilder(it) }.apply{
        // Reading privatePolicyDialog.state works because object properties initialize top to
        // bottom and privatePolicyDialog is declared above this one.
        state = privatePolicyDialog.state
        clearOnDismiss = false
    }
    val realNameAuthDialog = StateDialogFragment.DialogInstance("RealNameAuthDialog", 5) { RealNameAuthDialog.AuthDialogBuilder(it) }.apply{
        clearOnDismiss = false
    }
    // Shares its state with the real name auth dialog
    val exitConfirmDialog = StateDialogFragment.DialogInstance("ExitConfirmDialog", 0) {
        AuthExitDialog.AuthExitDialogBuilder(it)
    }.apply{
        // The same ordering rule applies here: realNameAuthDialog must stay declared above this
        // one.
        state = realNameAuthDialog.state
        clearOnDismiss = false
    }
    val networkErrorDialog = StateDialogFragment.DialogInstance("NetworkErrorDialog", 4) { NetworkErrorDialog.NetworkErrorDialogBuilder(it) }
    val healthTipsDialog = StateDialogFragment.DialogInstance("HealthTipsDialog", 4) { HealthTipsDialog.HealthTipsDialogBuilder(it) }
}
