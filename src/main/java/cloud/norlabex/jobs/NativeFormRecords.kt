/*
 * Shows a response's "data" as records: one Record for an object, and one for each object taken
 * from an array.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LazyItemScope.resultBody(response: JSONObject, state: AppState) {
    // Any other value, including null from a missing key, shows nothing.
    when (val data = response.opt("data")) {
        is JSONObject -> Record(state, data)
        is JSONArray -> objects(data).forEach { Record(state, it) }
    }
}
