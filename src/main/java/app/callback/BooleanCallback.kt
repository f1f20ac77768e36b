/*
 * Delivers a single boolean result through one method.
 */
package app.callback

interface BooleanCallback {
    fun onResult(result: Boolean)
}
