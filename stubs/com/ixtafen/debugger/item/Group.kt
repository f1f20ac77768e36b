// Stand-in for the debugger library's group (the maker's, not served): a titled row that holds
// other rows in the order they are added.
package com.ixtafen.debugger.item

import java.util.concurrent.CopyOnWriteArrayList

class Group(var title: String) : RecyclerItem(null) {
    val items = CopyOnWriteArrayList<RecyclerItem>()

    fun add(item: RecyclerItem) {
        items.add(item)
    }

    fun size() = items.size
}
