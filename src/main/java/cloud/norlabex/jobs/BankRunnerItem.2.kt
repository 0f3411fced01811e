package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** One operation row: a button that runs [row] and one that walks [page] again. Both are disabled while busy. */
@Composable
fun LazyItemScope.BankRunnerItem(
    scope: CoroutineScope,
    row: JSONObject,
    state: AppState,
    auth: Credentials,
    values: MutableState<JSONObject>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    lead: MutableState<JSONObject?>,
    done: MutableState<Boolean?>,
    visited: MutableSet<String>,
    page: Page,
) {
    Spacer(Modifier.height(10.dp))
    // Launched in scope so the click returns at once. The button is disabled whenever busy is
    // true.
    OutlinedButton(
        onClick = { scope.launch { runRow(row, state, auth, busy, error, lead) } },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !busy.value,
        shape = RoundedCornerShape(12.dp),
    ) { ButtonLabel(row) }

    Spacer(Modifier.height(10.dp))
    // Reads the same busy flag as the button above, so one true value disables both rows at once.
    TextButton(
        onClick = { scope.launch { runPage(visited, page, state, auth, busy, error, lead, done, values) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) { Text("Check for a reply") }
}
