package com.callevex.plugin

import android.app.Application

/**
 * The program's start: it creates the parts behind PluginActivity and sets them going.
 */
class PluginApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
