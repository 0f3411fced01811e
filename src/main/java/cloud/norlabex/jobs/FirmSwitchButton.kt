/*
 * A list-row button that first clears the shared selection and then calls switchFirm with the
 * row's "id" text and true.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun LazyItemScope.FirmSwitchButton(
    state: AppState,
    row: JSONObject,
    selected: MutableState<JSONObject?>,
) {
    TextButton(onClick = {
        selected.value = null
        state.switchFirm(row.text("id"), true)
    }) {}
}
