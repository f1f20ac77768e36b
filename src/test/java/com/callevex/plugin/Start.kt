package com.callevex.plugin

import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import com.umeng.analytics.game.UMGameAgent
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.Permission
import java.time.Duration

/**
 * The start command (tools/start.sh): launches PluginActivity under Robolectric and plays the game's
 * script. Each line of the script file (-Dscript) is a bridge call, "<Plugin method> <args>" (an
 * argument with spaces in '...'), or "press <text>" (a button or link of the top dialog, else of the
 * activity), "key back|volume_up", "charge", "wait <ms>". After each line the main looper runs, and
 * what came back is printed: the return value, the strings handed to the script, toasts, dialogs,
 * activities started and the events the analytics stand-ins got.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class Start {
    private class Exit(val status: Int) : SecurityException("exit $status")

    private val seen = mutableMapOf<String, Int>()
    private val dialogs = mutableSetOf<Dialog>()

    @Test
    fun run() {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
        })
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        try {
            val activity = Robolectric.buildActivity(PluginActivity::class.java).setup().get()
            report("(start)")
            for (line in System.getProperty("script")?.let { File(it).readLines() }.orEmpty()) {
                if (line.isBlank() || line.startsWith("#")) continue
                try {
                    val result = step(activity, line)
                    report(line, result)
                } catch (e: Exit) {
                    report(line); println("  process exits with status ${e.status}"); return
                } catch (e: Throwable) {
                    val cause = if (e is java.lang.reflect.InvocationTargetException) e.targetException else e
                    if (cause is Exit) { report(line); println("  process exits with status ${cause.status}"); return }
                    report(line); println("  ! ${cause.javaClass.simpleName}: ${cause.message}")
                }
            }
        } finally {
            System.setSecurityManager(null)
        }
    }

    private fun step(activity: PluginActivity, line: String): Any? {
        val words = Regex("'([^']*)'|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val args = words.drop(1)
        when (words[0]) {
            "press" -> press(activity, args.joinToString(" "))
            "key" -> key(activity, if (args[0] == "back") KeyEvent.KEYCODE_BACK else KeyEvent.KEYCODE_VOLUME_UP)
            "charge" -> activity.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_POWER_CONNECTED))
            "wait" -> idle(args[0].toLong())
            else -> {
                val method = Plugin::class.java.methods.first { it.name == words[0] && it.parameterCount == args.size }
                val values = method.parameterTypes.zip(args).map { (type, arg) ->
                    when (type) {
                        Boolean::class.java -> arg.toBoolean()
                        Int::class.java -> arg.toInt()
                        else -> arg
                    }
                }
                val result = method.invoke(null, *values.toTypedArray())
                idle(0)
                return if (method.returnType == Void.TYPE) Unit else result
            }
        }
        idle(0)
        return Unit
    }

    /** Lets the main looper run for ms of its clock, with real time for the app's own threads. */
    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var left = ms
        do {
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
        } while (left > 0)
        looper.idle()
    }

    private fun topWindow(activity: PluginActivity): View =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun press(activity: PluginActivity, text: String) {
        val views = all(topWindow(activity)).filterIsInstance<TextView>()
        views.firstOrNull { it.text.toString() == text && it.isShown }?.let { it.performClick(); return }
        for (view in views) {
            val spanned = view.text as? Spanned ?: continue
            val index = links(view).indexOf(text)
            if (index >= 0) {
                spanned.getSpans(0, spanned.length, ClickableSpan::class.java)[index].onClick(view)
                return
            }
        }
        println("  ! nothing to press: $text")
    }

    private fun key(activity: PluginActivity, code: Int) {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, code)
            if (dialog != null) dialog.dispatchKeyEvent(event) else activity.dispatchKeyEvent(event)
        }
    }

    private fun links(view: TextView): List<String> = (view.text as? Spanned)?.let { text ->
        text.getSpans(0, text.length, ClickableSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
    }.orEmpty()

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun <T> new(name: String, items: List<T>): List<T> = items.drop(seen[name] ?: 0).also { seen[name] = items.size }

    private fun report(line: String, result: Any? = Unit) {
        println("> $line")
        if (result != Unit) println("  = $result")
        new("script", Cocos2dxJavascriptJavaBridge.evaluated).forEach { println("  script: $it") }
        new("toast", shadowOf(RuntimeEnvironment.getApplication()).shownToasts).forEach {
            println("  toast: ${ReflectionHelpers.getField<String>(shadowOf(it as Toast), "text")}")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing && dialogs.add(dialog)) {
                val texts = all(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
                println("  dialog: " + texts.joinToString(" | ") { if (it.isClickable && links(it).isEmpty()) "[${it.text}]" else "${it.text}" })
                texts.flatMap(::links).takeIf { it.isNotEmpty() }?.let { println("  links: " + it.joinToString(", ")) }
            } else if (!dialog.isShowing && dialogs.remove(dialog)) {
                println("  dialog closed")
            }
        }
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach {
            println("  activity started: ${it.action ?: it.component?.className} ${it.data ?: ""} ${it.extras?.keySet()?.associateWith { k -> it.extras!!.get(k) } ?: ""}".trimEnd())
        }
        new("umeng", MobclickAgent.events).forEach { println("  umeng: $it") }
        new("umeng game", UMGameAgent.levels).forEach { println("  umeng game: $it") }
        new("firebase", FirebaseAnalytics.events).forEach { println("  firebase: $it") }
        new("adjust", Adjust.events).forEach { println("  adjust: $it") }
        for (payload in new("tracking", LocalServers.collection.v5Payloads)) {
            for (kind in listOf("e", "u")) {
                val records = payload.optJSONArray(kind) ?: continue
                for (i in 0 until records.length()) {
                    val record = records.getJSONObject(i)
                    println("  tracking upload: ${record.optString("__data_type")} ${record.optString("__event_name")} ${record.optJSONObject("props")}")
                }
            }
        }
    }
}
