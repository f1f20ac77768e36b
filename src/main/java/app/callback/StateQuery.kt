/*
 * Answers whether something may be shown now and whether it may be dismissed.
 */
package app.callback

interface StateQuery {
    fun canShow(): Boolean
    fun canDismiss(): Boolean
}
