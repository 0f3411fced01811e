/*
 * Renders one operation from an indexed list as a full-width text button showing the operation's
 * title. A click first clears the selection. A GET on a .jpg path is downloaded inside state.work
 * and the file is opened locally. Any other operation is opened with its arguments and a body of
 * {"data": {}}.
 */
package cloud.norlabex.jobs

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
private fun LazyItemScope.ItemContent(
    items: List<Pair<Operation, Map<String, String>>>,
    index: Int,
    state: AppState,
    context: Context,
    row: JSONObject,
    selected: MutableState<JSONObject?>,
) {
    val (operation, args) = items[index]
    TextButton(
        onClick = {
            val body = JSONObject()
            body.put("data", JSONObject())
            selected.value = null
            if (operation.method.uppercase() == "GET" && operation.path.endsWith(".jpg")) {
                state.work {
                    Files.open(context, state.api.download(operation.resolved(args)))
                }
            } else {
                state.open(operation, args, body)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(operation.title)
    }
}
