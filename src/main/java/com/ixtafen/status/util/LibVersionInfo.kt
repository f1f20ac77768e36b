/*
 * Records which versions of the library have run on this app install, in the SharedPreferences
 * file ew_status. initializeLib sets the current version and loads the bit record of past
 * versions. It then classifies the start as first use, a version change or unchanged, and marks
 * the current version's bit. applyLibVersionInfo then saves the first and current version numbers.
 */
package com.ixtafen.status.util

import android.content.Context
import android.content.SharedPreferences

object LibVersionInfo {

    lateinit var LIB_VERSION_NAME: String
    var LIB_VERSION_CODE = 0

    var libFirstUse = false
    var libFirstVersion = 0
    var libUpgradeFromVersion = 0
    var libVersionCodes = longArrayOf(0)

    /**
     * Version n is bit (n % 64) - 1 of word n / 64, so version 4 is bit 3 of word 0; codes beyond
     * the loaded words read as unused.
     */
    fun isUsedLibVersion(versionCode: Int): Boolean {
        val index = versionCode / 64
        val shift = versionCode % 64
        return if (index >= libVersionCodes.size) {
            false
        } else {
            val flag = 1L shl (shift - 1)
            (libVersionCodes[index] and flag) != 0L
        }
    }

    fun initializeLib(context: Context) {
        // !!!!!!!!这里必须写!!!!!!!!
        LIB_VERSION_CODE = 4

        // !!!!!!!!这里必须写!!!!!!!!
        LIB_VERSION_NAME = "0.9.4"

        val spf = context.getSharedPreferences("ew_status", Context.MODE_PRIVATE)
        val currentVersion = spf.getInt("libCurrentVersion", -1)
        val editor = spf.edit()
        getLibRecordVersions(spf, editor)
        // -1 means libCurrentVersion has never been saved.
        if (currentVersion == -1) {// Unknown.
            libFirstUse = true
            libFirstVersion = LIB_VERSION_CODE
            libUpgradeFromVersion = LIB_VERSION_CODE
            addLibRecordCurVersion(editor)
        } else if (currentVersion != LIB_VERSION_CODE) { // Upgraded or downgrade.
            libFirstUse = false
            libUpgradeFromVersion = currentVersion
            libFirstVersion = spf.getInt("libFirstVersion", currentVersion)
            addLibRecordCurVersion(editor)
        } else { // No change.
            libFirstUse = false
            libUpgradeFromVersion = LIB_VERSION_CODE
            libFirstVersion = spf.getInt("libFirstVersion", currentVersion)
        }

        applyLibVersionInfo(context)
    }

    fun applyLibVersionInfo(context: Context) {
        val editor = context.getSharedPreferences("ew_status", Context.MODE_PRIVATE).edit()
        if (libFirstUse) {
            editor.putInt("libFirstVersion", libFirstVersion)
            editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
            editor.apply()
        } else if (LIB_VERSION_CODE != libUpgradeFromVersion) {
            editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
            editor.apply()
        }
    }

    /**
     * Loads ceil(LIB_VERSION_CODE / 64) words, which is one word for version 4. Missing keys get
     * zero placeholders, and these reach storage only if addLibRecordCurVersion applies the same
     * editor, that is, on first use or a version change.
     */
    private fun getLibRecordVersions(spf: SharedPreferences, editor: SharedPreferences.Editor) {
        // 向上取整
        val size = (LIB_VERSION_CODE + 63) / 64
        libVersionCodes = LongArray(size)

        // 向sp写一个基本的记录
        for (index in 0 until size) {
            if (spf.contains("lib_version_codes$index")) {
                libVersionCodes[index] = spf.getLong("lib_version_codes$index", 0L)
            } else {
                editor.putLong("lib_version_codes$index", 0L)
            }
        }
    }

    private fun addLibRecordCurVersion(editor: SharedPreferences.Editor) {
        // 设置当前版本，版本号从1开始
        val index = LIB_VERSION_CODE / 64
        val shift = LIB_VERSION_CODE % 64
        if (index < libVersionCodes.size) {
            libVersionCodes[index] = libVersionCodes[index] or (1L shl (shift - 1))
            editor.putLong("lib_version_codes$index", libVersionCodes[index])
        }
        editor.apply()
    }
}
