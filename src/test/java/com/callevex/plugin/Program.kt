package com.callevex.plugin

import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.Permission
import java.time.Duration

/**
 * A user's hands on the program started by LocalApp: launching it, pressing what dialogs and the
 * activity show, keys, and the time that passes.
 */
object Program {
    /** What System.exit was asked for, stopped so that the run can tell. */
    class Exit(val status: Int) : SecurityException("exit $status")

    val app get() = RuntimeEnvironment.getApplication() as LocalApp

    fun launch(): PluginActivity = Robolectric.buildActivity(PluginActivity::class.java).setup().get().also { idle() }

    /** Lets the main looper run for ms of its clock, with real time for the app's own threads. */
    fun idle(ms: Long = 0) {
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

    /**
     * Idles until the condition holds, for at most 40 s: longer than the tracking agent's 25 s
     * upload period, which carries what a dropped flush left behind.
     */
    fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 40_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            idle(50)
        }
    }

    fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun texts(dialog: Dialog): List<TextView> =
        all(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }

    fun links(view: TextView): List<String> = (view.text as? Spanned)?.let { text ->
        text.getSpans(0, text.length, ClickableSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
    }.orEmpty()

    /** Presses the button or link with this text in the top dialog, else in the activity. */
    fun press(activity: PluginActivity, text: String): Boolean {
        val views = all(topDialog()?.window?.decorView ?: activity.window.decorView).filterIsInstance<TextView>()
        val view = views.firstOrNull { it.text.toString() == text && it.isShown }
        if (view != null) {
            view.performClick()
        } else {
            val linked = views.firstOrNull { text in links(it) } ?: return false
            val spanned = linked.text as Spanned
            spanned.getSpans(0, spanned.length, ClickableSpan::class.java)[links(linked).indexOf(text)].onClick(linked)
        }
        idle()
        return true
    }

    /** A key pressed and let go, on the top dialog, else on the activity. */
    fun key(activity: PluginActivity, code: Int) {
        val dialog = topDialog()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, code)
            if (dialog != null) dialog.dispatchKeyEvent(event) else activity.dispatchKeyEvent(event)
        }
        idle()
    }

    /** Runs the action with System.exit stopped; returns the status asked for, or null. */
    fun exitStatus(action: () -> Unit): Int? {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
        })
        try {
            action()
            return null
        } catch (e: Throwable) {
            return generateSequence(e) { it.cause }.filterIsInstance<Exit>().firstOrNull()?.status ?: throw e
        } finally {
            System.setSecurityManager(null)
        }
    }

    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
}
