package com.callevex.plugin

import android.widget.Toast
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** What a run of the program shows, read from the stand-ins and the collection server. */
object Shown {
    fun script() = Cocos2dxJavascriptJavaBridge.evaluated.toList()

    fun dialogTexts() = Program.topDialog()?.let { dialog -> Program.texts(dialog).map { it.text.toString() } }.orEmpty()

    fun toasts() = shadowOf(Program.app).shownToasts.map { ReflectionHelpers.getField<String>(shadowOf(it as Toast), "text") }

    /** The tracking records uploaded to the collection server: each one's type and event name, and its props. */
    fun uploads(): List<Pair<String, JSONObject>> = LocalServers.collection.v5Payloads.flatMap { payload ->
        listOf("e", "u").flatMap { kind ->
            val records = payload.optJSONArray(kind)
            (0 until (records?.length() ?: 0)).map { records!!.getJSONObject(it) }
        }
    }.map { (it.optString("__data_type") + " " + it.optString("__event_name")).trim() to it.getJSONObject("props") }

    fun uploaded(name: String) = uploads().filter { it.first == name }.map { it.second }
}

/** Launches the program and walks the first launch to its end: the policy agreed, the user signed in. */
fun launchAndSignIn(): PluginActivity {
    val activity = Program.launch()
    Program.press(activity, "同意")
    Program.press(activity, "登录")
    Program.idleUntil("the sign-in check") { com.umeng.analytics.game.UMGameAgent.initialized }
    return activity
}
