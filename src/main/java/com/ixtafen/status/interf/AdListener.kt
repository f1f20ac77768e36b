package com.ixtafen.status.interf

interface AdListener {

    @Retention(AnnotationRetention.RUNTIME)
    annotation class ADType

    @Retention(AnnotationRetention.RUNTIME)
    annotation class ADResult

    fun onAdAction(@ADType adType: Int?, @ADResult adResult: Int?, adPlatform: String?)

    /**
     * Two sets of values: Banner, Video, Interstitial, Native and Splash are ad types (adType),
     * Reward, Close, NotFound, Error, Clicked and Show are results (adResult).
     */
    companion object {
        const val Reward = 0
        const val Video = 1
        const val Interstitial = 2
        const val Native = 3
        const val Splash = 4
        const val Banner = 0

        const val Show = 5
        const val Clicked = 4
        const val Close = 1
        const val NotFound = 2
        const val Error = 3
    }

}
