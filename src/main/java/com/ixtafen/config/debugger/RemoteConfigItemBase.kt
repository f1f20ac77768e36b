/*
 * Debugger list row base for remote-config items; its click handler does nothing.
 */
package com.ixtafen.config.debugger

import android.view.View
import com.ixtafen.debugger.item.RecyclerItem

internal class RemoteConfigItemBase protected constructor() : RecyclerItem(null), View.OnClickListener {

    override fun onClick(v: View?) {
    }

}
