/*
 * Wires remote-config inspection and overriding into the in-app debugger, but only when
 * ConfigDebugUtil reports debugging enabled and DebuggerDataManager is enabled. Initialising the
 * object builds an "在线参数" group holding the logger switch, a "修改在线参数" override switch and a key
 * lookup item, and adds a batch JSON editor to the "appInfo" group. Overrides are written into
 * DebuggerDataManager.POOL as "config_<key>" strings. putConfig fills the group with
 * DebuggerConfigInfo rows, which read the shared switch and paramDescs back through the getters
 * here.
 */
package com.ixtafen.config.debugger

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.util.ConfigDebugUtil
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.DebuggerHelper
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.SimpleInfo
import com.ixtafen.debugger.util.DefaultGroup
import com.ixtafen.debugger.util.LogHelper
import com.zenratra.sdk.cconfig.YFRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.umeng.cconfig.UMRemoteConfig
import config2.ConfigValue
import logging.AppLogger
import org.json.JSONException
import org.json.JSONObject

internal object Debugger {

    /**
     * Descriptions keyed by config key. getParamDescs hands out this mutable map, and
     * DebuggerConfigInfo.onClick reads it to title its dialog and add a 说明 line.
     */
    private val paramDescs = HashMap<String, ParamDesc>()
    /**
     * Both stay null when debugging is off, which makes putConfig a no-op, isConfigEnabled false
     * and editing in DebuggerConfigInfo blocked.
     */
    private val configSwitch: BoolValueInfo?
    private val appGroup: Group?

    init {
        // Checked once, at object initialisation. Each branch assigns configSwitch and appGroup
        // exactly once, as Kotlin requires for these vals.
        if (ConfigDebugUtil.isDebugEnabled() && DebuggerDataManager.enable) {
            AppLogger.logger =
                LogHelper(
                    "EwAnalyticsLog-Config",
                    "在线参数"
                )

            val group = Group("在线参数").also {
                DebuggerDataManager["app_config"] = it
            }
            // Added only when a logger exposes a debug switch.
            AppLogger.logger?.debugSwitch?.let {
                group.add(it)
            }
            // Starts off; the batch editor below switches it on.
            val switchInfo = BoolValueInfo("修改在线参数", false, "config_switch").also {
                group.add(it)
            }

            group.add(SimpleInfo("获取指定参数") {
                val edit = DebuggerHelper.getEditText(it)

                AlertDialog.Builder(it)
                    .setTitle("输入需要获取的参数key")
                    .setView(edit)
                    .setNegativeButton("firebase直取") { _, _ ->
                        val key = edit.text.toString().trim()
                        if (key.isNotBlank()) {
                            val instance = FirebaseRemoteConfig.getInstance()
                            val value = instance.getValue(key)
                            // Firebase reports the source as an int code, so any other code falls
                            // through to "未知".
                            val source = when (value.source) {
                                FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "系统默认值"
                                FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "应用内默认值"
                                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "服务器返回值"
                                else -> "未知"
                            }
                            Toast.makeText(
                                it,
                                "$source --> ${value.asString()}",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(it, "无效key", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setPositiveButton("获取") { _, _ ->
                        val key = edit.text.toString().trim()
                        if (key.isNotBlank()) {
                            val config = EwConfigSDK.getConfig(key)
                            // Every ValueSource constant is listed with no else branch, so a new
                            // constant fails compilation here and in DebuggerConfigInfo.onClick
                            // until it is added.
                            val source = when (config.source) {
                                EwConfigSDK.ValueSource.STATIC -> "应用内默认值"
                                EwConfigSDK.ValueSource.STATIC_FOR_USE -> "应用内默认使用值"
                                EwConfigSDK.ValueSource.LOCAL_CONFIG -> "本地配置值"
                                EwConfigSDK.ValueSource.LOCAL_SAVED -> "上次使用值"
                                EwConfigSDK.ValueSource.REMOTE -> "服务器返回值"
                                EwConfigSDK.ValueSource.CONDITION -> "服务器条件匹配"
                                EwConfigSDK.ValueSource.FORCE_APP -> "应用内限定值"
                                EwConfigSDK.ValueSource.FORCE_REMOTE -> "服务器限定值"
                                EwConfigSDK.ValueSource.FORCE_ADB -> "ADB限定值"
                                EwConfigSDK.ValueSource.FORCE_DEBUG -> "调试限定值"
                            }
                            Toast.makeText(
                                it,
                                "$source --> ${config.asString()}",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(it, "无效key", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .show()
            })

            appGroup = group
            configSwitch = switchInfo

            // Skipped silently if no "appInfo" group is registered.
            DebuggerDataManager["appInfo"]?.add(SimpleInfo("批量修改在线参数(ABTest)") { context ->
                val edit = DebuggerHelper.getEditText(context)
                AlertDialog.Builder(context)
                    .setTitle("输入配置的json")
                    .setView(edit)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("配置") { _, _ ->
                        val text = edit.text.toString().trim()
                        // Blank input and text that does not parse as a JSON object both close the
                        // dialog without changes.
                        if (text.isBlank()) {
                            return@setPositiveButton
                        }
                        val json = try {
                            JSONObject(text)
                        } catch (e: JSONException) {
                            return@setPositiveButton
                        }
                        val keys = json.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Each value is stored as its string form: {"a":1,"b":"x"} puts
                            // "config_a"="1" and "config_b"="x". The switch is set inside the
                            // loop, so {} leaves it unchanged.
                            val value = json.opt(key) ?: continue
                            DebuggerDataManager.POOL.put("config_$key", value.toString())
                            getConfigSwitch()?.value = true
                        }
                    }
                    .show()
            })
        } else {
            configSwitch = null
            appGroup = null
        }
    }

    fun getConfigSwitch() = configSwitch

    fun getParamDescs() = paramDescs

    /**
     * False whenever configSwitch is null, that is, when init skipped the setup.
     */
    fun isConfigEnabled() = ConfigDebugUtil.isDebugEnabled() && configSwitch?.value == true

    /**
     * Does nothing unless debugging is on and the group exists. It searches appGroup comparing
     * items with "config_$key"; a found DebuggerConfigInfo gets its value replaced, otherwise a
     * new row for key is appended.
     */
    fun putConfig(key: String, value: ConfigValue) {
        if (!ConfigDebugUtil.isDebugEnabled()) {
            return
        }
        val appGroup = appGroup ?: return
        val exists = appGroup.find {
            it.equals("config_$key")
        }
        if (exists is DebuggerConfigInfo) {
            exists.value = value
        } else {
            appGroup.add(DebuggerConfigInfo(key, value))
        }
    }

    /**
     * Adds a row showing the Umeng remote-config SDK version to the lib group, behind the same
     * gate as init.
     */
    fun addUmengVersion() {
        if (ConfigDebugUtil.isDebugEnabled() && DebuggerDataManager.enable) {
            DefaultGroup.getLibGroup()?.add(SimpleInfo("友盟在线参数(abtest)--${UMRemoteConfig.getVersion()}"))
        }
    }

    /**
     * Same as addUmengVersion, for YFRemoteConfig's version.
     */
    fun addYfVersion() {
        if (ConfigDebugUtil.isDebugEnabled() && DebuggerDataManager.enable) {
            DefaultGroup.getLibGroup()?.add(SimpleInfo("一帆在线参数--${YFRemoteConfig.getVersion()}"))
        }
    }

}
