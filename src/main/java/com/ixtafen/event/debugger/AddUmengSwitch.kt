package com.ixtafen.event.debugger

import android.content.Context
import com.umeng.commonsdk.UMConfigure

// Switch handler for the Umeng item: toggles Umeng logging and accepts the new state
internal val addUmengSwitch: (Context, Boolean, Boolean) -> Boolean = { _, enable, _ ->
  UMConfigure.setLogEnabled(enable)
  enable
}
