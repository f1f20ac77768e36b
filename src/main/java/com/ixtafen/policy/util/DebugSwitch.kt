/*
 * Holds the debug overrides for the policy component: using local time, skipping real-name
 * authentication and forcing a user age. Starting values come from Android system properties read
 * through reflection. When the debugger library is present and enabled, the init block registers a
 * group of debugger items, and their live values then win through isUseLocalTime, isSkipAuth and
 * ageTimeMillis. Otherwise the info fields stay null and those getters return the property values.
 */
package com.ixtafen.policy.util

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.item.ClickableItem
import app.log.Logger
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.ValueInfo
import com.ixtafen.debugger.util.LogHelper
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import java.util.Calendar
import android.widget.TextView

internal object DebugSwitch {

    // The debugger library is optional; probe whether it is on the classpath
    val debuggerAvailable: Boolean = try {
        // Referencing the class makes it load, so a missing library fails here with an Error such
        // as NoClassDefFoundError rather than an Exception, which is why Throwable is caught.
        DebuggerDataManager::class.java.name
        true
    } catch (e: Throwable) { false }

    private val useLocalTime = readBoolProperty("debug.ewpolicy.localTime")
    private val skipAuth = readBoolProperty("debug.ewpolicy.skipAuth")

    /**
     * Evaluated once, when the object is initialized: a property value of 18 gives the current
     * time minus 18 years in epoch millis, and that instant stays fixed afterwards.
     */
    private val defaultAgeTimeMillis: Long? =
        readIntProperty("debug.ewpolicy.age")?.let { Calendar.getInstance().apply { add(Calendar.YEAR, -it) }.time.time }

    /**
     * These fields must stay declared above the init block; initializers run in textual order, so
     * below it their null values would overwrite what init assigns.
     */
    var localTimeInfo: BoolValueInfo? = null
    var skipAuthInfo: BoolValueInfo? = null
    var ageInfo: ValueInfo<Int>? = null

    init {
        // Each item's key ("policy_localTime" and so on) is passed to the debugger library, and
        // the property value is its default.
        if (debuggerAvailable && DebuggerDataManager.enable) {
            Logger.logHelper = LogHelper("policyLog", "实名/隐私")
            val basicGroup = Group("隐私/实名组件")
            DebuggerDataManager.set("app_policy", basicGroup)
            val localTimeInfo = BoolValueInfo("允许修改本地时间", useLocalTime, "policy_localTime", {
                AlertDialog.Builder(it.context)
                    .setMessage("开启后，可修改本地时间，进行签到，获取体力，提前更新素材等")
                    .show()
            })
            val skipAuthInfo = BoolValueInfo("允许跳过实名认证", skipAuth, "policy_skipAuth", {
                AlertDialog.Builder(it.context)
                    .setMessage("开启后，可以关闭实名认证窗口，不强制认证")
                    .show()
            })
            // The click handler reads the object field ageInfo, not the local of the same name;
            // that field is assigned at the end of init, and clicks come only after init has
            // finished, so the non-null assertion holds then.
            val ageInfo = AgeValueInfo({
                it.toInt()
            }, { btn ->
                if (this.ageInfo!!.value <= 0) {
                    AlertDialog.Builder(btn.context)
                        .setMessage("未认证身份信息")
                        .show()
                } else {
                    AlertDialog.Builder(btn.context)
                        .setMessage("修改用户当前年龄")
                        .show()
                }
            })

            basicGroup.add(ClickableItem(
                { valueView ->
                    val context = valueView.context
                    val isAccepted = EwPolicySDK.isPolicyAccepted(context)
                    (valueView.findViewById<TextView>(R.id.content)).text = "隐私条款"
                    (valueView.findViewById<TextView>(R.id.value)).text = if (isAccepted) "已同意" else "暂未同意"
                }
            ))
            basicGroup.add(ClickableItem(
                { valueView ->
                    val context = valueView.context
                    val authMode = EwPolicySDK.getAuthMode(context)
                    (valueView.findViewById<TextView>(R.id.content)).text = "实名认证(点击调用)"
                    (valueView.findViewById<TextView>(R.id.value)).text = when (authMode) {
                        EwPolicySDK.AuthMode.UnAuth -> "未认证"
                        EwPolicySDK.AuthMode.SkippedAuth -> "已跳过认证"
                        EwPolicySDK.AuthMode.LocalIDCardNoAuth -> "身份证简单校验"
                        EwPolicySDK.AuthMode.ServiceAutoPassAuth -> "服务器假验证"
                        EwPolicySDK.AuthMode.DatabaseCompareAuth -> "数据库对比验证"
                        EwPolicySDK.AuthMode.RealAuth -> "已联网实名验证"
                    }
                },
                clickAction = { valueView ->
                    val builder = EwPolicySDK.realNameAuthDialogBuilder(valueView.context)
                    val ewAppId = EwAuthUtil.getEwAppId(valueView.context)
                    builder.setAppId(ewAppId ?: "YOUR_APP_ID").build().show()
                }
            ))
            basicGroup.add(ClickableItem(
                { valueView ->
                    (valueView.findViewById<TextView>(R.id.content)).text = "处于可游戏时间(仅国内)"
                    (valueView.findViewById<TextView>(R.id.value)).text = if (EwPolicySDK.isGameTime(valueView.context)) "是" else "否"
                }
            ))
            // The logger's own switch item is added only when LogHelper exposes one, and it sits
            // before the three value items.
            Logger.logHelper?.let {
                it.debugSwitch?.let { basicGroup.add(it) }
            }
            basicGroup.add(localTimeInfo)
            basicGroup.add(skipAuthInfo)
            basicGroup.add(ageInfo)
            // The locals shadow the fields, hence the explicit DebugSwitch qualifier; the fields
            // are assigned only after every item is in the group.
            DebugSwitch.localTimeInfo = localTimeInfo
            DebugSwitch.skipAuthInfo = skipAuthInfo
            DebugSwitch.ageInfo = ageInfo
        }
    }

    /**
     * A starting value of -1 means no age has been chosen, which ageTimeMillis treats as "use the
     * property default".
     */
    class AgeValueInfo(parse: (String) -> Int, click: (View) -> Unit)
        : ValueInfo<Int>("修改用户年龄", -1, parse, "policy_age", click)

    val isUseLocalTime: Boolean
        get() = localTimeInfo?.value ?: useLocalTime
    val isSkipAuth: Boolean
        get() = skipAuthInfo?.value ?: skipAuth
    val ageTimeMillis: Long?
        get() {
            // Any age of zero or less, including the -1 starting value or a missing debugger,
            // falls back to defaultAgeTimeMillis; an age of 20 gives now minus 20 years,
            // recomputed on each read.
            val age = ageInfo?.value ?: 0
            return if (age > 0) Calendar.getInstance().apply { add(Calendar.YEAR, -age) }.time.time
            else defaultAgeTimeMillis
        }

    /**
     * SystemProperties.get returns an empty string for an unset key, which yields null here; a
     * non-numeric value throws NumberFormatException, which is caught and printed, so it also
     * yields null.
     */
    fun readIntProperty(key: String): Int? {
        try {
            val rep = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, key).toString()
            if (rep.isNotEmpty()) return rep.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun readBoolProperty(key: String): Boolean {
        try {
            val rep = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, key).toString()
            // "true" in any letter case or "1" counts as true; every other value, including an
            // unset key, is false.
            return rep.equals("true", true) || rep == "1"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

}
