/*
 * An unchecked exception that carries only a message.
 */
package com.ixtafen.policy.exception

class EwPolicyException(message: String) : RuntimeException(message)
