/*
 * A recycler item that holds a bind action. On click, it passes the view's context to
 * attachCallback, but only when the view's tag is this exact item.
 */
package app.item

import android.content.Context
import android.view.View
import com.ixtafen.debugger.item.RecyclerItem

class ClickableItem(
    val bindAction: (View) -> Unit,
    clickAction: ((View) -> Unit)? = null,
    var attachCallback: ((Context) -> Unit)? = null,
) : RecyclerItem(clickAction), View.OnClickListener {

    override fun onClick(v: View?) {
        if (v == null || v.tag != this) return
        attachCallback?.invoke(v.context)
    }
}
