/*
 * Plays a script of user actions and Plugin calls against a launched PluginActivity, printing what
 * changed after each line. run reads the lines and passes each to step inside exitStatus, so a
 * System.exit ends the run with its status. step either handles a built-in command or calls a
 * Plugin method by name through reflection. report uses seen, dialogs and last to print only what
 * is new since the previous line.
 */
package com.callevex.plugin

import android.app.Dialog
import android.content.Intent
import android.os.Vibrator
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.callevex.plugin.Program.exitStatus
import com.callevex.plugin.Program.idle
import com.callevex.plugin.Program.links
import com.callevex.plugin.Program.texts
import com.google.firebase.analytics.FirebaseAnalytics
import com.umeng.analytics.MobclickAgent
import com.umeng.analytics.game.UMGameAgent
import com.umeng.cconfig.UMRemoteConfig
import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * The start command (tools/start.sh): launches PluginActivity under Robolectric and plays the game's
 * script. Each line of the script file (-Dscript) is a bridge call, "<Plugin method> <args>" (an
 * argument with spaces in '...'), or "press <text>" (a button or link of the top dialog, else of the
 * activity), "key back|volume_up", "charge", "wait <ms>", "online <key> <value>" (Umeng's config
 * server publishes an online parameter). After each line the main looper runs, and what came back
 * is printed: the return value, the strings handed to the script, toasts, dialogs, activities
 * started, the overlay, banner padding and vibrations, and the events the analytics stand-ins and
 * the collection server got.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class Start {
    /**
     * Maps each list name to how many of its items were already printed; new reads and updates it.
     */
    private val seen = mutableMapOf<String, Int>()
    /**
     * Dialogs currently reported as showing, so each one is printed once when shown and once when
     * closed.
     */
    private val dialogs = mutableSetOf<Dialog>()

    @Test
    fun run() {
        // Setting -Dlog sends Robolectric's log to standard output.
        if (System.getProperty("log") != null) ShadowLog.stream = System.out
        val activity = Program.launch()
        report("(start)")
        // Without -Dscript there are no lines, so only the start is reported.
        for (line in System.getProperty("script")?.let { File(it).readLines() }.orEmpty()) {
            if (line.isBlank() || line.startsWith("#")) continue
            var result: Any? = Unit
            // exitStatus gives the status if the line called System.exit, otherwise null. Any
            // other exception becomes the printed result, and the script goes on.
            val status = try {
                exitStatus { result = step(activity, line) }
            } catch (e: Throwable) {
                // A reflective Plugin call wraps the thrown exception, so it is unwrapped to show
                // the method's own error.
                val cause = if (e is InvocationTargetException) e.targetException else e
                result = "! ${cause.javaClass.simpleName}: ${cause.message}"
                null
            }
            report(line, result)
            // Stops right after printing what the exiting line produced.
            if (status != null) {
                println("  process exits with status $status")
                return
            }
        }
    }

    private fun step(activity: PluginActivity, line: String): Any? {
        // A quoted group keeps its spaces, so "press 'a b'" gives [press, a b]. An empty '' yields
        // an empty argument.
        val words = Regex("'([^']*)'|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val args = words.drop(1)
        when (words[0]) {
            "press" -> if (!Program.press(activity, args.joinToString(" "))) return "! nothing to press"
            "key" -> Program.key(activity, if (args[0] == "back") KeyEvent.KEYCODE_BACK else KeyEvent.KEYCODE_VOLUME_UP)
            "charge" -> activity.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
            "wait" -> idle(args[0].toLong())
            "online" -> UMRemoteConfig.getInstance().publish(args[0], args[1])
            else -> {
                // Takes the first public Plugin method with that name and argument count. An
                // unknown name throws NoSuchElementException, which run prints as the line's
                // result.
                val method = Plugin::class.java.methods.first { it.name == words[0] && it.parameterCount == args.size }
                // Only Boolean and Int parameters are converted, and anything else gets the String
                // as is. For example, "true" becomes true and "5" becomes 5, while "x" for an Int
                // throws NumberFormatException.
                val values = method.parameterTypes.zip(args).map { (type, arg) ->
                    when (type) {
                        Boolean::class.java -> arg.toBoolean()
                        Int::class.java -> arg.toInt()
                        else -> arg
                    }
                }
                // Invoked with no receiver, which only works for a static method.
                val result = method.invoke(null, *values.toTypedArray())
                idle()
                // A void method reports Unit, which report doesn't print, whereas a null return
                // prints as "= null".
                return if (method.returnType == Void.TYPE) Unit else result
            }
        }
        idle()
        return Unit
    }

    /**
     * Example: with 3 items seen and 5 now, it returns the last 2 and records 5. A list that
     * shrank yields nothing and records its new size.
     */
    private fun <T> new(name: String, items: List<T>): List<T> = items.drop(seen[name] ?: 0).also { seen[name] = items.size }

    private fun report(line: String, result: Any? = Unit) {
        println("> $line")
        if (result != Unit) println("  = $result")
        new("script", Cocos2dxJavascriptJavaBridge.evaluated).forEach { println("  script: $it") }
        new("toast", shadowOf(Program.app).shownToasts).forEach {
            println("  toast: ${ReflectionHelpers.getField<String>(shadowOf(it as Toast), "text")}")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing && dialogs.add(dialog)) {
                val texts = texts(dialog)
                // Each WebView is named by the first heading tag in the HTML it last loaded
                // through loadDataWithBaseURL, or null if none is found.
                val pages = Program.all(dialog.window!!.decorView).filterIsInstance<WebView>().map {
                    "page: " + Regex("<h\\d>(.*?)</h\\d>").find(shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty())?.groupValues?.get(1)
                }
                // Clickable texts that hold no links are bracketed as buttons.
                println("  dialog: " + (pages + texts.map { if (it.isClickable && links(it).isEmpty()) "[${it.text}]" else "${it.text}" }).joinToString(" | "))
                texts.flatMap(::links).takeIf { it.isNotEmpty() }?.let { println("  links: " + it.joinToString(", ")) }
            } else if (!dialog.isShowing && dialogs.remove(dialog)) {
                println("  dialog closed")
            }
        }
        // nextStartedActivity consumes each started intent and returns null after the last, which
        // ends the sequence, so each intent is printed once.
        generateSequence { shadowOf(Program.app).nextStartedActivity }.forEach {
            val extras = it.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } } ?: ""
            println("  activity started: ${it.action ?: it.component?.className} ${it.data ?: ""} $extras".trimEnd())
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
        // The activity comes from Cocos2dxActivity's context, since report takes none. The cast
        // fails if that context is not a PluginActivity.
        val activity = Cocos2dxActivity.getContext() as PluginActivity
        val frame = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val vibrated = shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds
        val state = mapOf(
            "overlay" to if (activity.overlay == null) "overlay removed" else "overlay shown",
            "padding" to "banner padding ${frame.paddingBottom}",
            "vibrator" to if (vibrated > 0) "vibrated $vibrated ms" else "",
            "finishing" to if (activity.isFinishing) "activity finishing" else "",
        )
        // Only changed, non-empty states are printed. An empty value, such as no vibration,
        // updates last silently, and a repeat of the same vibration total prints nothing.
        for ((key, item) in state) if (last.put(key, item) != item && item.isNotEmpty()) println("  $item")
    }

    /**
     * Keeps the last text seen for each state key, for the comparison in report.
     */
    private val last = mutableMapOf<String, String>()
}
