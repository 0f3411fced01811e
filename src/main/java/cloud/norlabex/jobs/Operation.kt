/*
 * Describes one API route read from JSON and derives a button title and a concrete request path
 * from it. from builds an Operation out of a JSON object, title picks a label from method and
 * action, and resolved fills the path's placeholders.
 */
package cloud.norlabex.jobs

import java.net.URLEncoder
import org.json.JSONObject

data class Operation(
    val method: String, val path: String, val action: String, val permission: String,
    val fields: List<Field>, val filters: List<String>, val parameters: List<String>,
) {
    /**
     * Method plus path, e.g. "GET /jobs", naming the route uniquely.
     */
    val key: String get() = "$method $path"

    /** Short, human button label derived from the route shape. */
    val title: String get() = when {
        // Checked first, so any DELETE reads "Remove" whatever its action.
        method == "DELETE" -> "Remove"
        action == "index" -> label(path.substringAfterLast('/'))
        // Drops one trailing "s" from the label, e.g. "Jobs" gives "Add Job".
        action == "store" -> "Add ${label(path.substringAfterLast('/')).removeSuffix("s")}"
        action == "update" -> "Edit"
        action == "show" -> "Details"
        action == "__invoke" -> "Search"
        action == "storePhoto" || action == "uploadLogo" ->
            "Upload ${label(fields.firstOrNull { it.type == "file" }?.key ?: "photo")}"
        else -> label(action)
    }

    /** Path with {params} substituted from supplied arguments. */
    fun resolved(args: Map<String, String>): String =
        Regex("""\{(\w+)\}""").replace(path) { match ->
            val key = match.groupValues[1]
            // A missing argument throws IllegalStateException, and its message names the value to
            // choose.
            val value = args[key] ?: error("Choose ${label(key)}")
            // URLEncoder writes spaces as "+", so "a b" becomes "a+b" and then "a%20b"; a literal
            // "+" was already encoded to "%2B".
            URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
        }

    companion object {
        fun from(j: JSONObject) = Operation(
            method = text(j, "method"), path = text(j, "path"),
            action = text(j, "action"), permission = text(j, "permission"),
            fields = j.rows("fields").map(Field::from),
            filters = j.optJSONArray("filters").strings(),
            parameters = j.optJSONArray("parameters").strings(),
        )
    }
}
