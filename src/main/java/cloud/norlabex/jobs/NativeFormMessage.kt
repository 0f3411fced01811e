/*
 * Shows a large title for a response, built by text from the response's "message" key with
 * "Completed" passed alongside.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.resultHeader(response: JSONObject) {
    Text(text(response, "message", "Completed"), style = MaterialTheme.typography.titleLarge)
}
