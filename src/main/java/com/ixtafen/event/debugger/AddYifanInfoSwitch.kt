package com.ixtafen.event.debugger

import android.content.Context
import app.tracking.DataAgent

// Switch handler for the YifanInfo item: toggles its debug mode and accepts the new state
internal val addYifanInfoSwitch: (Context, Boolean, Boolean) -> Boolean = { _, enable, _ ->
  DataAgent.setDebug(enable)
  enable
}
