package com.ixtafen.sdkx

/**
 * Marks what only the SDK's own start-up code is meant to call.
 */
@Retention(AnnotationRetention.BINARY)
annotation class InternalApi
