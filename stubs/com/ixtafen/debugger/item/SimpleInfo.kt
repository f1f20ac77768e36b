// Stand-in for the debugger library's text row (the maker's, not served): a title and a value,
// with the action that the row runs.
package com.ixtafen.debugger.item

import android.content.Context
import android.view.View

class SimpleInfo(
    val title: String,
    val value: String?,
    val copyable: Boolean,
    click: ((View) -> Unit)?,
    val action: ((Context) -> Unit)?
) : RecyclerItem(click)
