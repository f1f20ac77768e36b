package com.ixtafen.policy.dialog

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.ixtafen.policy.dialog.fragment.BaseDialogBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Shows the builder's dialog as the app does, and returns it. */
fun BaseDialogBuilder.showDialog(): Dialog {
    show()
    idle()
    return ShadowDialog.getLatestDialog()
}

/** Clicks a view of the dialog, and returns the dialog that is latest after the click. */
fun Dialog.click(id: Int): Dialog {
    findViewById<View>(id).performClick()
    idle()
    return ShadowDialog.getLatestDialog()
}
