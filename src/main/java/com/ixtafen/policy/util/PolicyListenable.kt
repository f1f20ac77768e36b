/*
 * Lets listeners of type CALL be added and removed.
 */
package com.ixtafen.policy.util

interface PolicyListenable<CALL> {
    fun addListener(listener: CALL)
    fun removeListener(listener: CALL)
}
