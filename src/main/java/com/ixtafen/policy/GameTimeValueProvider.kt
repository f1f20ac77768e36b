/*
 * Supplies whether play is allowed right now, or null when there is no context.
 */
package com.ixtafen.policy

import android.content.Context

val GameTimeValueProvider = { context: Context? -> context?.let { EwPolicySDK.isGameTime(it) } }
