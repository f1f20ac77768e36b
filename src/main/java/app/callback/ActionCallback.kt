/*
 * Declares a callback with separate confirm and cancel notifications.
 */
package app.callback

interface ActionCallback {
    fun onConfirm()
    fun onCancel()
}
