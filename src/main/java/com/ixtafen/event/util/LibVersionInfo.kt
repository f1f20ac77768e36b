/*
 * Records which SDK library versions have run on the device, using the "ew_analytics_event"
 * preferences. initializeLib loads the stored state, classifies this start as first use, upgrade
 * or repeat, and marks the current version in a bitset. applyLibVersionInfo then persists the
 * first and current versions, so it must run after initializeLib. isUsedLibVersion queries the
 * bitset.
 */
package com.ixtafen.event.util

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.remote_config.shared_preferences.AnalyticsSafeSharedPreferences
import com.ixtafen.remote_config.util.AnalyticsVersionInfo

object LibVersionInfo {
	var LIB_VERSION_CODE: Int = 0
	lateinit var LIB_VERSION_NAME: String

	var libFirstVersion: Int = 0
	var libUpgradeFromVersion: Int = 0

	var libFirstUse: Boolean = false
	/**
	 * A bitset split into 64-bit words: version code c is marked by bit (c % 64 - 1) of word c /
	 * 64.
	 */
	var libVersionCodes = longArrayOf(0)


	private fun addLibRecordCurVersion(editor: SharedPreferences.Editor) {
		// Example: code 44 gives index 0 and position 44, so bit 43 of word 0 is set.
		val index: Int = LIB_VERSION_CODE / 64
		var position: Int = LIB_VERSION_CODE % 64

		if (index < libVersionCodes.size) {
			libVersionCodes[index] = libVersionCodes[index] or (1L shl (position - 1))
			editor.putLong("lib_version_codes" + index, libVersionCodes[index])
		}
		editor.apply()
	}
	
	private fun getLibRecordVersions(spf: AnalyticsSafeSharedPreferences, editor: SharedPreferences.Editor) {
		// Word count rounded up, so a code of 44 needs (44 + 63) / 64 = 1 word. Words with no
		// stored key stay 0.
		val count = (LIB_VERSION_CODE + 63) / 64
		libVersionCodes = LongArray(count)
		for (i in 0 until count) {
			if (spf.contains("lib_version_codes$i")) {
				libVersionCodes[i] = spf.getLong("lib_version_codes$i", 0L)
			} else {
				editor.putLong("lib_version_codes$i", 0L)
			}
		}
	}


	fun initializeLib(context: Context) {
		LIB_VERSION_CODE = 44
		LIB_VERSION_NAME = "1.3.17"

		val spf = context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE)
		val safeSpf = AnalyticsSafeSharedPreferences(spf)

		var version = safeSpf.getInt("libCurrentVersion", -1)
		// A start with no stored library version on an app that is not on its first open counts as
		// an upgrade from version 1.
		if (version == -1 && !AnalyticsVersionInfo.firstOpen) {
			version = 1
		}

		val editor = safeSpf.edit()
		getLibRecordVersions(safeSpf, editor)

		if (version == -1) {
			// 是第一次使用SDK
			libFirstUse = true
			libFirstVersion = LIB_VERSION_CODE
			libUpgradeFromVersion = LIB_VERSION_CODE
			addLibRecordCurVersion(editor)
		} else if (version != LIB_VERSION_CODE) {
			// 是升级
			libFirstUse = false
			libUpgradeFromVersion = version
			libFirstVersion = safeSpf.getInt("libFirstVersion", version)
			addLibRecordCurVersion(editor)
		} else {
			// 这一版本曾经使用过
			libFirstUse = false
			libUpgradeFromVersion = LIB_VERSION_CODE
			libFirstVersion = safeSpf.getInt("libFirstVersion", version)
		}

	}


	fun isUsedLibVersion(version: Int): Boolean {
		val index: Int = version / 64
		val position: Int = version % 64

		// Versions past the loaded words report false instead of indexing out of range.
		return index < libVersionCodes.size && ((libVersionCodes[index] and (1L shl (position - 1))) != 0L)
	}


	fun applyLibVersionInfo(context: Context) {
		val editor = context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE).edit()
		// First use writes both versions and an upgrade writes only the current one. A repeat
		// start writes nothing.
		if (libFirstUse) {
			editor.putInt("libFirstVersion", libFirstVersion)
			editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
		} else if (LIB_VERSION_CODE != libUpgradeFromVersion) {
			editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
		} else {
			return
		}
		editor.apply()
	}
}
