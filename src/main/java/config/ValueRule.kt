/*
 * Builds a rule from JSON holding an update flag, a bound property name, two boolean flags and a
 * list of condition/value pairs. fromJson reads each optional key in turn, treats missing or null
 * keys as defaults and swallows exceptions, so a partly parsed rule can be returned.
 * conditional_Values may be one object or an array of objects, and each object adds one pair per
 * filter, all sharing that object's value.
 */
package config

import org.json.JSONArray
import org.json.JSONObject

class ValueRule(
        val changeValue: Boolean?,//表示这个值是否需要更新
        val bindProperty: String?,//绑定的另一个属性
        val bindOnlyFirst: Boolean,//表示只会赋值一次
        val appendAbTest: Boolean,//是否需要在值后面附加 abtest 标志
        val conditionalValues: ArrayList<Pair<String, String>>?//第一个是条件,第二个是值
) {

    companion object {

        fun fromJson(jsonObject: JSONObject): ValueRule {
            // Stays null when the key is missing or JSON null, so an absent flag can be told apart
            // from false.
            var changeValue: Boolean? = null
            var bindProperty: String? = null
            var bindOnlyFirst = false
            var appendAbTest = false
            var conditionalValues: ArrayList<Pair<String, String>>? = null
            try {
                if (!jsonObject.isNull("change_value")) {
                    changeValue = jsonObject.optBoolean("change_value", false);
                }
                if (!jsonObject.isNull("bind_property")) {
                    bindProperty = jsonObject.optString("bind_property");
                }
                if (!jsonObject.isNull("bind_OnlyFirst")) {
                    bindOnlyFirst = jsonObject.optBoolean("bind_OnlyFirst")
                }

                if (!jsonObject.isNull("append_AbTest")) {
                    appendAbTest = jsonObject.optBoolean("append_AbTest")
                }

                // Example: {"value": 5, "filters": ["a","b"]} yields [("a","5"), ("b","5")]; any
                // other type leaves the list null.
                val conditions = jsonObject.opt("conditional_Values")
                if (conditions is JSONArray) {
                    conditionalValues = ArrayList(2)
                    for (i in 0 until conditions.length()) {
                        // Array entries that are not objects are skipped.
                        val obj = conditions.optJSONObject(i)
                        if (obj != null) {
                            addConditionPairs(obj, conditionalValues)
                        }
                    }
                } else if (conditions is JSONObject) {
                    conditionalValues = ArrayList(1)
                    addConditionPairs(conditions, conditionalValues)
                }
            } catch (e: Exception) {
            }
            // values parsed before a failure are kept
            return ValueRule(changeValue, bindProperty, bindOnlyFirst, appendAbTest, conditionalValues)
        }

        private fun addConditionPairs(jsonObject: JSONObject, out: ArrayList<Pair<String, String>>) {
            // An object without both value and filters adds nothing.
            val value: Any = jsonObject.opt("value") ?: return
            val filters: Any = jsonObject.opt("filters") ?: return
            if (filters is JSONArray) {
                for (i in 0 until filters.length()) {
                    // A failure here propagates to fromJson, keeping pairs already added.
                    val filter = filters.getString(i)
                    if (filter != null) {
                        out.add(Pair(filter, value.toString()))
                    }
                }
            } else if (filters is String) {
                out.add(Pair(filters, value.toString()))
            }
        }
    }
}
