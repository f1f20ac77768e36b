package com.ixtafen.event.debugger

import android.content.Context

// Switch handler for the Adjust item: accepts the requested state as is
internal val addAdjustSwitch: (Context, Boolean, Boolean) -> Boolean = { _, enable, _ ->
  enable
}
