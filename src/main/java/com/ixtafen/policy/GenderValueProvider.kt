/*
 * Turns getGender's result into "girl" or "boy", giving null when the gender is unset or there is
 * no context.
 */
package com.ixtafen.policy

import android.content.Context

val GenderValueProvider = { context: Context? ->
    when (context?.let { EwPolicySDK.getGender(it) }) {
        true -> "girl"
        false -> "boy"
        else -> null
    }
}
