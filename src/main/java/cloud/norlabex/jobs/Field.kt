/*
 * Holds one field's key, type, required flag, options and rules, built from a JSON object by from.
 */
package cloud.norlabex.jobs

import org.json.JSONObject

data class Field(
    val key: String, val type: String = "text", val required: Boolean = false,
    val options: List<String> = emptyList(), val rules: List<String> = emptyList(),
) {
    companion object {
        /**
         * optBoolean reads a missing "required" key as false.
         */
        fun from(json: JSONObject) = Field(
            json.text("key"), json.text("type", "text"), json.optBoolean("required"),
            json.optJSONArray("options").strings(), json.optJSONArray("rules").strings(),
        )
    }
}
