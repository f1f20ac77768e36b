// Stand-in for the debugger library's switch row (the maker's, not served): an on/off value kept
// under its key in the debugger's store.
package com.ixtafen.debugger.item

import android.view.View

class BoolValueInfo(title: String, default: Boolean, key: String, click: ((View) -> Unit)? = null) :
    ValueInfo<Boolean>(title, default, String::toBoolean, key, click)
