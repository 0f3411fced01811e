/*
 * A click action that holds the state, page and row it was built for, plus a holder it writes when
 * no detail GET exists.
 */
package cloud.norlabex.jobs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Opens the row through its single-item GET operation, or shows it inline when there is none.
class RowOpener(
    private val state: AppState,
    private val page: Page,
    private val row: JSONObject,
    private val detailDelegate: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        val picked = state.rowOperations(page, row)
            .firstOrNull { (operation, _) ->
                operation.method == "GET" && operation.path.substringAfterLast('/').startsWith('{')
            }
        // The opened page is titled with the row's display name. With no match, the row is stored
        // in detailDelegate.
        if (picked != null) state.open(picked.first, picked.second, title = row.displayName())
        else detailDelegate.value = row
    }
}
