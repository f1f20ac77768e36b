package listener

/**
 * Hears what EwEventSDK hands on: each event with its parameters (null when there are none) and
 * each user property that is set.
 */
interface AnalyticsListener {
    fun onUserProperty(name: String, value: String)

    fun onEvent(name: String, params: Map<String, Any>?)
}
