/*
 * Supplies a Details text button for a lazy list item that moves the shown row from selection to
 * detail view.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class DetailButton(
    private val row: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Remembered per row; a click clears selected before setting detail to this row.
        val onClick = remember(row) { {
            selected.value = null
            detail.value = row
        } }
        TextButton(onClick) { Text("Details") }
    }
}
