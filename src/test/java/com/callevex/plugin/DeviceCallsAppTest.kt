/*
 * Runs one signed-in session through the script's device and app calls on Plugin and checks each
 * effect Robolectric records. These include started intents, toasts, vibration, script lines for
 * key, charger and volume events, remote-config values, policy pages in a WebView dialog, the
 * network error dialog and the exit dialog. started pops the next activity Robolectric recorded as
 * started, so each check consumes one start, in order.
 */
package com.callevex.plugin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.umeng.cconfig.UMRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@Config(application = LocalApp::class)
class DeviceCallsAppTest {
    private fun started(): Intent = shadowOf(Program.app).nextStartedActivity

    @Test
    fun deviceAndAppCallsFromTheScriptDoWhatTheySay() {
        val activity = launchAndSignIn()
        val script = { Shown.script().last() }

        Plugin.share()
        assertEquals(Intent.ACTION_SEND, started().action)
        Plugin.launchUrl("https://example.com/x")
        assertEquals("https://example.com/x", started().dataString)
        Plugin.gotoSetting()
        assertEquals(Settings.ACTION_SETTINGS, started().action)
        Plugin.gotoAppStore("com.example.game")
        assertEquals("market://details?id=com.example.game", started().dataString)
        // With no app that handles mailto, feedback only shows a toast. Once a mail activity with
        // a matching SENDTO filter is registered, the next feedback starts it.
        Plugin.feedback()
        Program.idle()
        assertEquals("没有可以发送邮件的应用", Shown.toasts().last())
        val mail = ComponentName("device.mail", "device.mail.Main")
        shadowOf(Program.app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(Program.app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        Plugin.feedback()
        assertEquals("mailto:feedback@callevex.example", started().dataString)

        Plugin.vibrate()
        assertEquals(100L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        Plugin.toast("hi")
        Program.idle()
        assertEquals("hi", Shown.toasts().last())
        assertEquals(listOf("en", "1.0.0", "mi", "false"), listOf(Plugin.language(), Plugin.getVersion(), Plugin.getChannel(), Plugin.isTablet().toString()))
        assertTrue(Plugin.getLanIp().let { it.isEmpty() || it.split(".").size == 4 })
        // The comparison is exact, so the clock must not move between the two reads.
        assertEquals(SystemClock.elapsedRealtime().toFloat(), Plugin.elapsedRealtime())
        assertFalse(Plugin.checkName("xadminx"))

        Plugin.removeOverlay()
        Program.idle()
        assertNull(activity.overlay)
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)

        Program.key(activity, KeyEvent.KEYCODE_BACK)
        assertEquals("cc.systemEvent.emit('back', 'keyBack')", script())
        activity.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        Program.idle()
        assertEquals("Bridge.emitEvent('charge')", script())
        val audio = activity.getSystemService(AudioManager::class.java)
        // Raising the music volume by one and then signalling a settings change is what must make
        // the activity emit vol+.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        Program.idle()
        assertEquals("Bridge.emitEvent('vol+')", script())

        // getOnlineParam reads published remote-config values, while getAbParam gives empty text
        // for ab_test here. After test_C is published, getOnlineParam still returns test_B, so the
        // first value read is kept. A system property named debug.ixtafen.<key> supplies the value
        // for a key that was never published.
        UMRemoteConfig.getInstance().publish("ab_test", "test_B")
        UMRemoteConfig.getInstance().publish("color", "blue")
        assertEquals(listOf("test_B", "blue", ""), listOf(Plugin.getOnlineParam("ab_test"), Plugin.getOnlineParam("color"), Plugin.getAbParam("ab_test")))
        UMRemoteConfig.getInstance().publish("ab_test", "test_C")
        ShadowSystemProperties.override("debug.ixtafen.sound_on", "off")
        assertEquals(listOf("test_B", "off"), listOf(Plugin.getOnlineParam("ab_test"), Plugin.getOnlineParam("sound_on")))

        // Each page opens as a dialog whose single WebView loads HTML with the page title as an
        // h3. The back key is sent before the next page opens.
        for ((call, title) in listOf(Plugin::policy to "隐私政策", Plugin::terms to "用户协议")) {
            call()
            Program.idle()
            val page = Program.all(Program.topDialog()!!.window!!.decorView).filterIsInstance<WebView>().single()
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("<h3>$title</h3>"))
            Program.key(activity, KeyEvent.KEYCODE_BACK)
        }

        assertEquals(10000, Plugin.getRealNameRemindTime())
        Plugin.showRealNameDialog()
        Program.idle()
        assertEquals("cc.systemEvent.emit('regSuccess', '0')", script())

        assertTrue(Plugin.checkNetwork())
        // With the network off, checkNetwork turns false and the network error dialog appears; its
        // settings button starts the system settings.
        Program.app.network(false)
        assertFalse(Plugin.checkNetwork())
        Program.idle()
        assertEquals("网络错误", Shown.dialogTexts().first())
        Program.press(activity, Program.app.getString(com.ixtafen.policy.R.string.ew_policy_goto_setting))
        assertEquals(Settings.ACTION_SETTINGS, started().action)

        // exitStatus gives the status the program exits with while the block runs, or null if it
        // does not exit. Cancel leaves the program running, and the exit button ends it with 0.
        Plugin.exit()
        Program.idle()
        assertEquals(listOf("确定要退出游戏吗？", "取消", "退出"), Shown.dialogTexts())
        assertNull(Program.exitStatus { Program.press(activity, "取消") })
        Plugin.exit()
        Program.idle()
        assertEquals(0, Program.exitStatus { Program.press(activity, "退出") })
    }
}
