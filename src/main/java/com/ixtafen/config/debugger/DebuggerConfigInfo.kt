/*
 * Represents one config key as a debugger list row holding its current ConfigValue. A long press
 * opens an editor, which is refused unless Debugger's "修改在线参数" switch is on, and it stores a
 * changed, trimmed value in DebuggerDataManager.POOL as "config_<key>". A click on the matching
 * view shows the key, value, value source and any ParamDesc from Debugger.getParamDescs, then
 * copies the value to the clipboard. Equality is by key, against either another item or a plain
 * String.
 */
package com.ixtafen.config.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ixtafen.analytics.config.R
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.RecyclerItem
import config2.ConfigValue

internal class DebuggerConfigInfo(
    val key: String,
    var value: ConfigValue
) : RecyclerItem(null), View.OnClickListener {

    init {
        onLongClick = attach@ { v ->
            val context = v.context
            val switchInfo = Debugger.getConfigSwitch()
            // A null switch, when debugging is off, also counts as off.
            if (switchInfo?.value != true) {
                AlertDialog.Builder(context)
                    .setMessage("需先开启\"修改在线参数\"方可修改")
                    .show()
                return@attach
            }

            val edit = LayoutInflater.from(context).inflate(R.layout.debugger_conifg_edit_dialog, null) as EditText
            // Captured before editing so unchanged text is not written: a value "10" edited to "
            // 10 " trims back to "10", and nothing is stored.
            val oldStr = value.asString()
            edit.setText(oldStr)

            AlertDialog.Builder(context)
                .setTitle("修改在线参数值-重启后生效")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("修改") { _, _ ->
                    val newValue = edit.text.toString().trim()
                    if (newValue != oldStr) {
                        DebuggerDataManager.POOL.put("config_$key", newValue)
                    }
                }
                .show()
        }
    }

    override fun onClick(v: View?) {
        // Ignores clicks from views whose tag is not this item.
        if (v?.tag != this) {
            return
        }
        val context = v.context

        val builder = AlertDialog.Builder(context)
        val message = StringBuilder(
            "key：\t$key\n" +
                    "值：\t${value.asString()}\n" +
                    "值来源：\t${
                        when(value.source) {
                            EwConfigSDK.ValueSource.STATIC -> "应用内默认值"
                            EwConfigSDK.ValueSource.LOCAL_CONFIG -> "本地配置值"
                            EwConfigSDK.ValueSource.LOCAL_SAVED -> "上次使用值"
                            EwConfigSDK.ValueSource.REMOTE -> "服务器返回值"
                            EwConfigSDK.ValueSource.STATIC_FOR_USE -> "应用内默认使用值"
                            EwConfigSDK.ValueSource.CONDITION -> "服务器条件匹配"
                            EwConfigSDK.ValueSource.FORCE_APP -> "应用内限定值"
                            EwConfigSDK.ValueSource.FORCE_REMOTE -> "服务器限定值"
                            EwConfigSDK.ValueSource.FORCE_ADB -> "ADB限定值"
                            EwConfigSDK.ValueSource.FORCE_DEBUG -> "调试限定值"
                        }
                    }\n"
        )
        val param = Debugger.getParamDescs()[key]
        // Without a registered ParamDesc the dialog has no title; desc is optional even when one
        // exists.
        if (param != null) {
            builder.setTitle(param.name)
            if (param.desc != null) {
                message.append("说明：\t${param.desc}\n")
            }
        }
        builder.setMessage(message.append("(值已复制到粘贴板)").toString())

        builder.show()

        val clipboard = v.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies value.toString(), not the asString() text shown in the message.
        val primaryClip = ClipData.newPlainText(null, value.toString())
        clipboard.setPrimaryClip(primaryClip)
    }

    /**
     * A String is compared with key as it stands, so an item with key "a" equals "a".
     */
    override fun equals(other: Any?): Boolean {
        return when(other) {
            is String -> key == other
            is DebuggerConfigInfo -> key == other.key
            else -> false
        }
    }

}
