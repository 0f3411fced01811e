/*
 * Click handler for an operation on a row: clears the selection, then either downloads and opens a
 * file or opens the operation.
 */
package cloud.norlabex.jobs

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class OperationAction(
    private val op: Operation,
    private val state: AppState,
    private val args: Map<String, String>,
    private val row: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        selected.value = null
        // Only a GET ending in /recording is downloaded; a POST there still reaches state.open.
        if (op.path.endsWith("/recording") && op.method == "GET") state.work {
            Files.open(context, state.api.download(op.resolved(args)))
        } else state.open(op, args, row)
    }
}
