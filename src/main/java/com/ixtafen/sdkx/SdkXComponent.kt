/*
 * Defines a component interface whose members all have defaults, so an empty implementation acts
 * as a no-op. Parameters and identifiers come back as empty strings, tracking and dialog calls do
 * nothing, and several callback-taking methods invoke their callback at once with a permissive
 * result.
 */
package com.ixtafen.sdkx

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity

interface SdkXComponent {
  fun getOnlineParam(key: String): String {
    return ""
  }

  fun trackEvent(endPoint: EventEndPoint, key: String, params: Map<String, Any>?) {}
  fun setUserProperty(endPoint: EventEndPoint, key: String, value: Any) {}

  fun checkNetworkAvailable(activity: Activity) = true

  val channel: String
    get() = ""

  fun getUniqueId(): String = ""

  /**
   * Reports success for one step only: the last given step, or CHECK_GAME_TIME when steps is null
   * or empty. For example, steps [A, B] yields callback(B, true).
   */
  fun launchFlow(activity: AppCompatActivity, steps: List<LaunchAction>? = null, callback: (LaunchAction, Boolean) -> Unit) {
    if (steps.isNullOrEmpty()) callback(LaunchAction.CHECK_GAME_TIME, true)
    else callback(steps.last(), true)
  }
  fun showRealNameAuthDialog(activity: Activity, callback: (isOpen: Boolean, isAuth: Boolean) -> Unit) = callback(true, true)
  /**
   * This default never calls onDismiss.
   */
  fun showSchoolAgeDialog(activity: Activity, showCount: Int, onDismiss: () -> Unit) {}
  fun showPrivatePolicy(activity: Activity) {}
  fun showTerms(activity: Activity) {}
  fun showRateDialog(activity: Activity, force: Boolean) {}
  fun verifyPurchase(purchase: Purchase) {}
  @Throws(PackageManager.NameNotFoundException::class)
  fun showFeedback() {}
  fun exit(activity: Activity, onExit: () -> Unit) = onExit()

  /**
   * Returns false without calling onExit, while isGameTime defaults to true.
   */
  fun checkGameTime(context: Context, onExit: () -> Unit): Boolean = false

  val isGameTime: Boolean
    get() = true

  fun hasAdCard() = false
  fun showAdCard(eventParams: Map<String, Any>) {}
}
