/*
 * Shows a save button for a response.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.resultActions(
    state: AppState,
    response: JSONObject,
    onSaved: (() -> Unit)?,
) {
    // When onSaved is given, only it runs, because invoke returns Unit rather than null;
    // state.saved(response) runs only when onSaved is null.
    Button(onClick = { onSaved?.invoke() ?: state.saved(response) }) {
        Text("Save changes")
    }
}
