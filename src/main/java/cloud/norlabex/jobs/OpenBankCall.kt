/*
 * Supplies a lazy list item button that opens the row in call view.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class OpenBankCall(
    private val state: AppState,
    private val row: JSONObject,
    private val selected: MutableState<JSONObject?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Remembered per state and row. A click clears selected first, then opens a POST to the
        // bank call path. Source comes from row.text with "bank" as the second argument, id from
        // row.text alone, and the row itself is passed along.
        val onClick = remember(state, row) { {
            selected.value = null
            state.open(
                "POST", "/bank/{source}/{id}/call", mapOf(
                    "source" to row.text("source", "bank"),
                    "id" to row.text("id")
                ), row
            )
        } }
        TextButton(onClick) { Text("Open in call view") }
    }
}
