/*
 * start records the current music volume as a baseline, then observes all system settings on the
 * main looper. Each notification rereads the volume and calls the listener only when it differs,
 * then makes it the new baseline. start calls stop first, so one instance keeps at most one
 * observer registered.
 */
package com.callevex.plugin

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Watches the system settings, where the volumes are stored, and reports each change of the music
 * stream's volume, telling whether it rose.
 */
class AudioStreamVolumeObserver(private val context: Context) {
    interface OnAudioStreamVolumeChangedListener {
        fun onAudioStreamVolumeChanged(volumeUp: Boolean)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var observer: ContentObserver? = null

    fun start(listener: OnAudioStreamVolumeChangedListener) {
        stop()
        var lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Changes to other settings leave the volume equal and are ignored; a change from
                // 5 to 7 reports true.
                if (volume != lastVolume) {
                    listener.onAudioStreamVolumeChanged(volume > lastVolume)
                    lastVolume = volume
                }
            }
        }.also { context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, it) }
    }

    fun stop() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }
}
