/*
 * Notifies either a retry request or a dismissal as separate calls.
 */
package app.callback

interface RetryCallback {
    fun onRetry()
    fun onDismiss()
}
