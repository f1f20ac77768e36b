package com.ixtafen.policy

import state.BaseStateValue
import state.ComputedStateValue
import state.LazyStateValue

// 按键名返回对应的状态值，未知键名返回 null
val StateKeyResolver: (String) -> BaseStateValue<String, Any?>? = { key ->
    when (key) {
        "gender" -> LazyStateValue(GenderValueProvider)
        "ageValue" -> LazyStateValue(AgeValueProvider)
        "isGameTime" -> ComputedStateValue(GameTimeValueProvider)
        else -> null
    }
}
