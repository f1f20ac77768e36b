/*
 * Implementations judge each click; the view passed to them may be null.
 */
package app.callback

import android.view.View

/**
 * 拦截点击事件
 * 回调返回true,代表本次点击有效, 否则代表本次点击命中拦截器,将被拦截
 */
interface ClickFilter {
    fun onClick(view: View?): Boolean
}
