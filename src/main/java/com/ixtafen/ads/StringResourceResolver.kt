/*
 * Finds string resources by name at run time in the package that owns R.string.dummy_string. It
 * returns an empty string when getIdentifier reports 0 for an unknown name.
 */
package com.ixtafen.ads

import android.content.Context
import android.content.res.Resources

internal class StringResourceResolver(context: Context) {
    private val resources: Resources = context.resources
    private val packageName: String = resources.getResourcePackageName(R.string.dummy_string)

    fun getStringByName(name: String): String {
        val resId = resources.getIdentifier(name, "string", packageName)
        return if (resId == 0) "" else resources.getString(resId)
    }
}
