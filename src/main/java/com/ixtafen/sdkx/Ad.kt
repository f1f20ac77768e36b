/*
 * Immutable record of one ad, with optional revenue and raw info.
 */
package com.ixtafen.sdkx

data class Ad(
    val type: AdType,
    val networkName: String,
    val adUnitId: String,
    val revenue: AdRevenue? = null,
    val rawInfo: Any? = null
)
