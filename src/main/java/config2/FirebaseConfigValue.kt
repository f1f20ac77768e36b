/*
 * Adapts a Firebase Remote Config value to the fallback value model. Text, numbers and booleans
 * are read straight from the Firebase value, and its source code is mapped to the SDK's source
 * enum.
 */
package config2

import com.ixtafen.config.EwConfigSDK
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class FirebaseConfigValue(private val remoteValue: FirebaseRemoteConfigValue) : FallbackConfigValue() {

    override fun readString(): String {
        return remoteValue.asString()
    }

    override fun readLong(): Long {
        return remoteValue.asLong()
    }

    override fun readInt(): Int {
        // Narrowing keeps the low 32 bits, so 4294967297 reads as 1.
        return readLong().toInt()
    }

    override fun readDouble(): Double {
        return remoteValue.asDouble()
    }

    override fun readFloat(): Float {
        return readDouble().toFloat()
    }

    override fun readBoolean(): Boolean {
        return remoteValue.asBoolean()
    }

    // Firebase value source codes: 0 = static, 1 = default, 2 = remote
    override fun readSource(): EwConfigSDK.ValueSource {
        // The default source code falls to the else branch and reports LOCAL_SAVED.
        return when (remoteValue.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> EwConfigSDK.ValueSource.STATIC
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> EwConfigSDK.ValueSource.REMOTE
            else -> EwConfigSDK.ValueSource.LOCAL_SAVED
        }
    }

}
