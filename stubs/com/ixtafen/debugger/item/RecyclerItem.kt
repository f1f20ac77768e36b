// Stand-in for the debugger library's list row (the maker's, not served): a row with the action
// that a click on it runs.
package com.ixtafen.debugger.item

import android.view.View

open class RecyclerItem(val clickAction: ((View) -> Unit)?)
