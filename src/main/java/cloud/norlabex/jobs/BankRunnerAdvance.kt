/*
 * Renders a bank row's two actions. One finds or creates the row's employer, then opens the
 * vacancy form prefilled with that employer and the row's city. The other passes all shared state
 * to next. The first sets busy for the whole launch and clears error at the start, then puts any
 * failure's message into error.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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

@Composable
fun LazyItemScope.BankRunnerVacancyItem(
    scope: CoroutineScope,
    state: AppState,
    row: JSONObject,
    visited: MutableSet<String>,
    page: Page,
    busy: MutableState<Boolean>,
    values: MutableState<JSONObject>,
    auth: Credentials,
    error: MutableState<String?>,
    lead: MutableState<JSONObject?>,
    done: MutableState<Boolean>,
) {
    OutlinedButton(onClick = {
        scope.launch {
            busy.value = true; error.value = null
            try {
                // The employer id comes from employer_id, or from the row's own id when the row's
                // source is employer.
                var employerId = text(row, "employer_id")
                if (employerId.isBlank()) {
                    if (text(row, "source") == "employer") employerId = text(row, "id")
                }
                // A bank entry without an employer is promoted to one before the vacancy form opens.
                if (employerId.isBlank()) {
                    val create = state.api.request("POST", "/bank/${text(row, "id")}/promote", credentials = auth)
                    employerId = text(create.obj("data"), "employer_id")
                    require(employerId.isNotBlank()) { "The employer could not be created." }
                    // Records a copy of the promoted row as the lead, with its new employer id;
                    // toLongOrNull yields null for a non-numeric id.
                    lead.value = row.copy().put("employer_id", employerId.toLongOrNull())
                }
                // Nothing opens when the contract has no POST /jobs operation.
                state.contract.find("POST", "/jobs")?.let { state.open(it, initial = JSONObject().put("employer_id", employerId.toLongOrNull()).put("city", text(row, "city"))) }
            } catch (exception: Exception) { error.value = exception.message }
            finally { busy.value = false }
        }
    }) {
        FlutterIcon("work_outline", size = 18.dp)
        Spacer(Modifier.width(8.dp))
        // The label uses the same test as the tap, so it names the branch the tap will take.
        Text(if (text(row, "employer_id").isBlank() && text(row, "source") != "employer") "Convert and create vacancy" else "Create vacancy")
    }
    TextButton(onClick = { scope.launch { next(visited, page, state, auth, busy, error, lead, done, values) } }) {
        Text("Next")
    }
}
