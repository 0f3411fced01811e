package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One bank row's save control; saveCallOutcome runs in the caller's scope, so a tap never blocks
 * composition.
 */
@Composable
fun LazyItemScope.BankRunnerItem(
    scope: CoroutineScope,
    state: AppState,
    row: JSONObject,
    visited: MutableSet<String>,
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
        onClick = { scope.launch { saveCallOutcome(state, row, auth, busy, error, values, completed, visited, page, lead, done) } },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = !busy.value && text(values.value, "call_status").isNotBlank(),
        shape = RoundedCornerShape(12.dp),
    ) {
        // The label mirrors the enabled check: a blank call_status shows the prompt, anything else
        // the save action.
        Text(if (text(values.value, "call_status").isBlank()) "Select a call result" else "Save and continue")
    }
}

/** One operation row: a button that runs [row] and one that walks [page] again. Both are disabled while busy. */
@Composable
fun LazyItemScope.BankRunnerClaimItem(
    scope: CoroutineScope,
    row: JSONObject,
    state: AppState,
    auth: Credentials,
    values: MutableState<JSONObject>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    lead: MutableState<JSONObject?>,
    done: MutableState<Boolean>,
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
        onClick = { scope.launch { next(visited, page, state, auth, busy, error, lead, done, values) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) { Text("Check for a reply") }
}

/** Claims [row] again and shows it as the lead; a failed claim, a 409 included, lands in error. */
suspend fun runRow(
    row: JSONObject,
    state: AppState,
    auth: Credentials,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    lead: MutableState<JSONObject?>,
) {
    busy.value = true; error.value = null
    try {
        state.api.request("POST", "/bank/${text(row, "source")}/${text(row, "id")}/claim", credentials = auth)
        lead.value = row
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}

/** The lead's name beside a call icon. */
@Composable
fun RowScope.ButtonLabel(row: JSONObject) {
    FlutterIcon("phone_in_talk", size = 18.dp)
    Spacer(Modifier.width(8.dp))
    Text(displayName(row))
}
