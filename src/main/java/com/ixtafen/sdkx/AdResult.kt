package com.ixtafen.sdkx

/**
 * How a shown ad ended: it failed, it was closed, or it was watched to the reward.
 */
enum class AdResult {
    FAIL,
    COMPLETE,
    REWARD
}
