/*
 * Adapts a Firebase Remote Config value to the InnerRemoteValue contract by translating its source
 * constant into an EwAnalyticsSDK.ValueSource and forwarding each typed read to the wrapped value.
 */
package com.ixtafen.config.value

import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class FirebaseRemoteValue(private val proxy: FirebaseRemoteConfigValue): InnerRemoteValue() {

	/**
	 * Any source constant other than the three listed falls back to LOCAL, the same as a default
	 * value.
	 */
	override fun getSourceImp(): EwAnalyticsSDK.ValueSource = when (proxy.source) {
		FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> EwAnalyticsSDK.ValueSource.STATIC
		FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> EwAnalyticsSDK.ValueSource.LOCAL
		FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> EwAnalyticsSDK.ValueSource.REMOTE
		else -> EwAnalyticsSDK.ValueSource.LOCAL
	}

	override fun asBooleanImp(): Boolean {
		return proxy.asBoolean()
	}

	override fun asDoubleImp(): Double {
		return proxy.asDouble()
	}

	override fun asLongImp(): Long {
		return proxy.asLong()
	}

	override fun asStringImp(): String {
		return proxy.asString()
	}

	override fun asFloatImp(): Float {
		// Float and Int reads narrow the double and long results, so an Int read of 4294967297
		// comes back as 1.
		return proxy.asDouble().toFloat()
	}

	override fun asIntImp(): Int {
		return proxy.asLong().toInt()
	}
}
