package com.ixtafen.sdkx

/**
 * Where a native ad shows: at the bottom of the screen when alignBottom is true, else at the top,
 * offset pixels from that edge.
 */
data class NativeAdParams(
    val alignBottom: Boolean,
    val offset: Int
)
