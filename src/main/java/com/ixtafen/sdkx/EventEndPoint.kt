package com.ixtafen.sdkx

/**
 * Where trackEvent and setUserProperty send: Firebase, Umeng, the YF tracking agent or Adjust.
 */
enum class EventEndPoint {
    FIREBASE,
    UMENG,
    YF,
    ADJUST
}
