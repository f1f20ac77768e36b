package stats

import java.util.concurrent.ConcurrentHashMap

/**
 * What EwEventSDK handed on, by name: the last parameters of each event and the last value of each
 * user property, the platforms that took it (EventPlatform bits) and how many times it came.
 */
class EventData {
    class Record(val value: Any?, val mask: Int, val count: Int)

    val events = ConcurrentHashMap<String, Record>()
    val properties = ConcurrentHashMap<String, Record>()

    fun record(name: String, params: Map<String, Any>?, mask: Int) = put(events, name, params, mask)

    fun recordProperty(name: String, value: String, mask: Int) = put(properties, name, value, mask)

    private fun put(records: ConcurrentHashMap<String, Record>, name: String, value: Any?, mask: Int) {
        records.merge(name, Record(value, mask, 1)) { old, new -> Record(new.value, new.mask, old.count + 1) }
    }

    companion object {
        @JvmStatic
        val instance = EventData()
    }
}
