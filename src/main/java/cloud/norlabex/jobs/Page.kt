package cloud.norlabex.jobs

import org.json.JSONObject

/** One open page: an operation with its path arguments, list query, whether it is a form, its prefilled values and its title. */
data class Page(
    val op: Operation,
    val args: Map<String, String> = emptyMap(),
    val query: Map<String, String> = emptyMap(),
    val form: Boolean = false,
    val initial: JSONObject = JSONObject(),
    val title: String = op.title,
) {
    val caption: String get() = title.ifBlank { op.title }
}
