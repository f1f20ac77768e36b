/*
 * Adds an analytics-monitoring section to the optional debugger panel and records tracked events
 * and properties into it. The panel is built in init only when the debugger library is present and
 * enabled. trackEvent and trackProperty then add timestamped entries to subgroups created on first
 * use, but only while the monitor-all switch is on. Names the user enters are kept in
 * trackedNames, and a toast is shown when a matching event or property fires. All mutable state is
 * shared, and both recording methods are synchronized.
 */
package com.ixtafen.event.debugger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ixtafen.analytics.event.R
import com.ixtafen.debugger.DebuggerDataManager
import com.ixtafen.debugger.item.BoolValueInfo
import com.ixtafen.debugger.item.Group
import com.ixtafen.debugger.item.SimpleInfo
import com.ixtafen.debugger.util.LogHelper
import logging.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet

internal object DebuggerEvent {

  private var tracking: Boolean = false

  // The debugger library is optional; referencing its class fails when it is absent
  private val available = try {
    DebuggerDataManager::class.java.name
    true
  } catch (e: Throwable) {
    false
  }

  private var eventGroup: Group? = null
  private var propertyGroup: Group? = null
  private var eventGroups = HashMap<String, Group>()
  private var propertyGroups = HashMap<String, Group>()
  private var trackSwitch: BoolValueInfo? = null
  private var rootGroup: Group? = null

  private var trackedNames = HashSet<String>()

  init {
    if (available && DebuggerDataManager.enable) {
      AppLogger.logger = LogHelper("EwAnalyticsLog-Event", "埋点")

      val rootGroup = Group("埋点监控")
      DebuggerDataManager.set("app_event", rootGroup)
      AppLogger.logger?.debugSwitch?.let {
        rootGroup.add(it)
      }
      // The switch starts on only when the system property reads exactly "true"; a null from
      // getSystemProperty leaves it off.
      trackSwitch = BoolValueInfo("监控所有埋点", ("true" == getSystemProperty(
          "debug.gproperty.debugger.track_event"
      )), "event_switch", {
        // This callback shows the adb command and also puts it on the clipboard.
        AlertDialog.Builder(it.context).setMessage(
            "可以通过运行\"adb shell setprop debug.gproperty.debugger.track_event true\"" +
            "开启默认追踪\n(已复制)"
        ).show()
        (it.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText(
                null, "adb shell setprop debug.gproperty.debugger.track_event true"
            )
        )
      })
      rootGroup.add(trackSwitch!!)
      rootGroup.add(SimpleInfo("跟踪埋点", null, false, {
        AlertDialog.Builder(it.context).setMessage("点击输入参数，即可在触发时弹出提醒").show()
      }) {
        val editText = LayoutInflater.from(it)
            .inflate(R.layout.debugger_conifg_edit_dialog, null) as EditText
        AlertDialog.Builder(it).setTitle("输入需要追踪的参数").setView(editText)
            .setNegativeButton("取消", null).setPositiveButton("追踪") { _, _ ->
              val text = editText.text.toString().trim()
              // Blank input is ignored and repeated names collapse in the set. Nothing here clears
              // tracking or removes names.
              if (text.isNotBlank()) {
                trackedNames.add(text)
                tracking = true
              }
            }.show()
      })
      this.rootGroup = rootGroup
    }
  }

  /**
   * Reads a system property through reflection on android.os.SystemProperties and returns null
   * when any step throws.
   */
  fun getSystemProperty(key: String): String? {
    try {
      val clazz = Class.forName("android.os.SystemProperties")
      val getter = clazz.getMethod("get", String::class.java)
      getter?.isAccessible = true
      return getter?.invoke(null, key)?.toString()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * This formatter is only used inside the synchronized methods, so calls to it are serialized.
   */
  private val timeFormat = SimpleDateFormat("HH:mm:ss")

  @Synchronized
  internal fun trackEvent(context: Context, event: String, properties: Map<String, Any>?) {
    if (!available) return
    // needTrack is worked out before the switch check, so the toast still fires when recording is
    // off.
    val needTrack = tracking && trackedNames.contains(event)
    if (needTrack) {
      // Callers may be on any thread, so the toast is posted to the main looper.
      Handler(Looper.getMainLooper()).post { showEventToast(context, event) }
    }
    // When the debugger is disabled, trackSwitch stays null, so nothing is recorded.
    if (trackSwitch?.value != true) return
    if (eventGroup == null) {
      eventGroup = Group("事件监控")
      rootGroup?.add(eventGroup!!)
    }
    val eventGroup = eventGroup!!
    val group: Group =
      eventGroups[event] ?: Group(
          "$event--1"
      ).also { eventGroup.add(it); eventGroups[event] = it }
    // The suffix is one more than size() before the new entry is added. For example, the first
    // "login" gives "login--1" and the next gives "login--2".
    group.title = "$event--${(group.size() + 1)}"
    val tracked = if (needTrack) "(追踪)" else ""
    val time = timeFormat.format(Date())
    // The time is formatted once here, so the detail dialog shows the moment of the call, not the
    // moment it is opened.
    group.add(SimpleInfo("$time$tracked", null, false, null) {
      val builder = StringBuilder()
      builder.append("时间--").append(time).append('\n').append('\n')
      properties?.forEach { (key, value) ->
        builder.append(key).append(":").append(value).append('\n')
      }
      if (properties != null) builder.append("(参数已复制)")

      AlertDialog.Builder(it).setTitle(event + tracked).setMessage(builder.toString()).show()
    })
  }

  @Synchronized
  internal fun trackProperty(context: Context, key: String, value: String) {
    if (!available) return
    val needTrack = tracking && trackedNames.contains(key)
    if (needTrack) {
      Handler(Looper.getMainLooper()).post { showPropertyToast(context, key, value) }
    }
    if (trackSwitch?.value != true) return
    if (propertyGroup == null) {
      propertyGroup = Group("属性监控")
      rootGroup?.add(propertyGroup!!)
    }
    val group = propertyGroup!!
    val tracked = if (needTrack) "(追踪)" else ""
    val time = timeFormat.format(Date())
    // Properties are not grouped per key; each call appends its own entry to the single property
    // group.
    group.add(SimpleInfo(key + tracked, value, false, null) {
      AlertDialog.Builder(it).setTitle(key).setMessage("时间--${time}\n值--${value}").show()
    })
  }


  private fun showEventToast(context: Context, event: String) {
    Toast.makeText(context, "触发事件:$event", Toast.LENGTH_LONG).show()
  }

  private fun showPropertyToast(context: Context, key: String, value: String) {
    Toast.makeText(context, "触发属性:$key--$value", Toast.LENGTH_LONG).show()
  }
}
