/*
 * Holds process-wide component slots that the inject functions set, and exposes them through
 * lazily initialised accessors. Injection must happen before the first read of ads or sdkX,
 * because each lazy value is fixed at first access and later injections are not seen.
 */
package com.ixtafen.sdkx

internal var adsComponent: AdsComponent? = null
internal var sdkXComponent: SdkXComponent? = null

// Falls back to a no-op component when none has been injected
val ads: AdsComponent by lazy { adsComponent ?: object : AdsComponent {} }
val sdkX by lazy { sdkXComponent ?: object : SdkXComponent {} }

@JvmName("adsComponent") fun getAds() = ads
@JvmName("sdkXComponent") fun getSdkX() = sdkX

@InternalApi
fun injectAdsComponent(adsComponent: AdsComponent) {
  com.ixtafen.sdkx.adsComponent = adsComponent
}

@InternalApi
fun injectSdkXComponent(sdkXComponent: SdkXComponent) {
  com.ixtafen.sdkx.sdkXComponent = sdkXComponent
}
