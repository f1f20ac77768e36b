/*
 * Application base that routes getResources to a lazily created ResourcesX.
 */
package com.ixtafen.sdkx

import android.app.Application
import android.content.res.Resources

@InternalApi
open class AppX : Application() {
    private val resourcesX by lazy { ResourcesX(this) }

    override fun getResources(): Resources = resourcesX
}
