/*
 * Implements LifecycleEventObserver for the activity it is given. onStateChanged separates
 * ON_CREATE from all other events, and neither branch takes any action.
 */
package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SdkLifecycleObserver(private val activity: Activity): LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            Lifecycle.Event.ON_CREATE -> {

            }
            else -> {

            }
        }
    }
}
