package com.ixtafen.sdkx

/**
 * The kind of an ad. Its name, lowercased, is what script and tracking receive ("video", ...).
 */
enum class AdType {
    VIDEO,
    INTERSTITIAL,
    BANNER,
    NATIVE,
    SPLASH
}
