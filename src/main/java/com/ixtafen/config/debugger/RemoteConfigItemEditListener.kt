/*
 * Handles a view event for a RemoteConfigItemBase. If Debugger's override switch is missing or
 * off, it shows a dialog asking to enable "修改在线参数" first and returns. Otherwise it inflates the
 * config edit layout as an EditText.
 */
package com.ixtafen.config.debugger

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ixtafen.analytics.config.R

internal class RemoteConfigItemEditListener(item: RemoteConfigItemBase) : (View) -> Unit {


    override operator fun invoke(v: View) {
        val context = v.context
        val switchInfo = Debugger.getConfigSwitch()
        if (switchInfo?.value != true) {
            AlertDialog.Builder(context)
                .setMessage("需先开启\"修改在线参数\"方可修改")
                .show()
            return
        }

        LayoutInflater.from(context).inflate(R.layout.debugger_conifg_edit_dialog, null) as EditText
        // the base item carries no key or value to edit
        throw NullPointerException()
    }

}
