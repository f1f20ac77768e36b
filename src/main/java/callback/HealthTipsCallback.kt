/*
 * Listener with one method, onAcknowledge, that takes no arguments and returns nothing.
 */
package callback

interface HealthTipsCallback {
    fun onAcknowledge()
}
