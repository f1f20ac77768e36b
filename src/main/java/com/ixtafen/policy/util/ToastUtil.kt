/*
 * Shows centered toasts using the ew_policy_toast layout, which is inflated as a TextView and
 * filled with a string resource or plain text, for a short or long duration. Each call inflates
 * its own view and builds a new toast.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.ixtafen.policy.R

internal object ToastUtil {
    fun showShortToast(context: Context, @StringRes resId: Int) {
        // The cast requires the layout's root to be a TextView, or a ClassCastException is thrown
        // before anything shows.
        val toastView =
            LayoutInflater.from(context).inflate(R.layout.ew_policy_toast, null) as TextView
        toastView.setText(resId)
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = toastView
        toast.show()
    }

    fun showLongToast(context: Context, @StringRes resId: Int) {
        val toastView =
            LayoutInflater.from(context).inflate(R.layout.ew_policy_toast, null) as TextView
        toastView.setText(resId)
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = toastView
        toast.show()
    }

    /**
     * Same as showLongToast, but takes ready text instead of a resource id.
     */
    fun showLongToastText(context: Context, text: String) {
        val toastView =
            LayoutInflater.from(context).inflate(R.layout.ew_policy_toast, null) as TextView
        toastView.text = text
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = toastView
        toast.show()
    }
}
