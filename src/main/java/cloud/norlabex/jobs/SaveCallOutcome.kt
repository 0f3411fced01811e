/*
 * Saves the outcome of a call for one lead, then moves on through next. On success busy is left
 * true for next; any failure, including the missing-outcome check, is shown through error and
 * clears busy.
 */
package cloud.norlabex.jobs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveCallOutcome(
    state: AppState,
    row: JSONObject,
    auth: Credentials,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    values: MutableState<JSONObject>,
    completed: MutableIntState,
    visited: MutableSet<String>,
    page: Page,
    lead: MutableState<JSONObject?>,
    done: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        val payload = values.value
        if (text(payload, "call_status").isBlank()) {
            throw IllegalArgumentException("Choose a call outcome")
        }
        // The path uses the row's source and id, so source "x" and id "7" post to /bank/x/7/call.
        state.api.request(
            "POST",
            "/bank/${text(row, "source")}/${text(row, "id")}/call",
            payload,
            credentials = auth,
        )
        // completed counts only saves whose request returned without throwing.
        completed.intValue = completed.intValue + 1
        next(visited, page, state, auth, busy, error, lead, done, values)
    } catch (e: Exception) {
        error.value = e.message
        busy.value = false
    }
}
