package proxy

import com.ixtafen.event.EwEventSDK
import state.BaseStateValue

/**
 * Serves a "pp_" state key: the user property that the rest of the key names, as EwEventSDK
 * stored it.
 */
class ProxyStateValue(private val property: String) : BaseStateValue<String, Any>() {
    override val value: Any?
        get() = EwEventSDK.getParameter(property)
}
