/*
 * Supplies the user's age for a context, or null when there is none.
 */
package com.ixtafen.policy

import android.content.Context

val AgeValueProvider = { context: Context? -> context?.let { EwPolicySDK.getAge(it) } }
