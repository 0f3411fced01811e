/*
 * Lays out the operations that the app state permits as outlined buttons that wrap across lines,
 * 8dp apart horizontally and 4dp vertically. Clicking a button opens its operation with the page's
 * arguments. A GET on a .jpg path is instead downloaded and opened as a file. The page's loaded
 * result's data object, when there is one, is carried into the opened operation.
 */
package cloud.norlabex.jobs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.OperationFlow(
    operations: List<Operation>,
    state: AppState,
    result: MutableState<Any?>,
    context: Context,
    page: Page,
    pageTitles: Boolean,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An operation that permitted rejects gets no button at all.
        operations.filter { state.permitted(it) }.forEach { operation ->
            OutlinedButton(onClick = {
                val body = (result.value as? JSONObject)?.optJSONObject("data") ?: JSONObject()
                // JPEG resources are downloaded and opened locally instead of shown as a page
                if (operation.method == "GET" && operation.path.endsWith(".jpg")) {
                    // The method match here is exact, so a lowercase "get" falls through to
                    // state.open.
                    state.work {
                        Files.open(context, state.api.download(operation.resolved(page.args)))
                    }
                } else {
                    state.open(operation, page.args, body)
                }
            }) {
                // With pageTitles set, the label comes from the last path segment:
                // "/jobs/open_items" passes "open_items" to label(). Otherwise the operation's
                // title is shown.
                Text(if (pageTitles) operation.path.substringAfterLast('/').label() else operation.title)
            }
        }
    }
}
