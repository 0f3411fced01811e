/*
 * Renders one list entry as a full-width button that shows the row's display name and, on click,
 * reports that row's id through RowPickAction.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ItemRow(items: List<*>, index: Int, onPick: (String) -> Unit) {
    // Each element must be a JSONObject; any other element makes this cast throw.
    val row = items[index] as JSONObject
    // Keyed on both onPick and row, so a changed row or callback gets a new click action.
    val rowPick = remember(onPick, row) { RowPickAction(onPick, row) }
    TextButton(onClick = rowPick, modifier = Modifier.fillMaxWidth()) {
        RowLabel(row)
    }
}
