/*
 * Keeps one random identifier per app install: the first call makes a UUID and stores it in
 * private shared preferences, and later calls return that stored value.
 */
package com.callevex.plugin

import android.content.Context
import android.text.TextUtils
import java.util.UUID

object DeviceIdUtils {
    private val TAG = DeviceIdUtils::class.java.simpleName
    private const val SP_NAME = "device_info"
    private const val SP_KEY_DEVICE_ID = "device_id"
    private const val TEMP_DIR = "system_config"
    private const val TEMP_FILE_NAME = "system_file"
    private const val TEMP_FILE_NAME_MIME_TYPE = "application/octet-stream"

    fun getDeviceId(context: Context): String {
        val sharedPreferences = context.getSharedPreferences(
            SP_NAME,
            Context.MODE_PRIVATE
        )
        val sp_device_id = sharedPreferences.getString(SP_KEY_DEVICE_ID, null)
        // The isEmpty check treats null and an empty string alike, so either one gets a new ID,
        // and passing it guarantees the value below is non-null.
        if (!TextUtils.isEmpty(sp_device_id)) {
            return sp_device_id!!
        }
        val new_device_id = UUID.randomUUID().toString()
        sharedPreferences.edit().putString(SP_KEY_DEVICE_ID, new_device_id).apply()
        return new_device_id
    }

}
