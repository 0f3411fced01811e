package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One bank row's save control; advance runs in the caller's scope, so a tap never blocks
 * composition.
 */
@Composable
private fun LazyItemScope.BankRunnerItem(
    scope: CoroutineScope,
    state: AppState,
    row: JSONObject,
    visited: Set<String>,
    page: Page,
    busy: MutableState<Boolean>,
    values: MutableState<JSONObject>,
    auth: Credentials,
    error: MutableState<String?>,
    completed: MutableIntState,
    lead: MutableState<JSONObject?>,
    done: MutableState<Boolean>,
) {
    // Only enabled once a call result has been chosen and nothing is in flight.
    Button(
        onClick = { scope.launch { advance(state, row, auth, busy, error, values, completed, visited, page, lead, done) } },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = !busy.value && text(values.value, "call_status").isNotBlank(),
        shape = RoundedCornerShape(12.dp),
    ) {
        // The label mirrors the enabled check: a blank call_status shows the prompt, anything else
        // the save action.
        Text(if (text(values.value, "call_status").isBlank()) "Select a call result" else "Save and continue")
    }
}
