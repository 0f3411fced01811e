package cloud.norlabex.jobs

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Releases [current] through [state] when this leaves the composition. */
@Composable
fun ReleaseOnDispose(current: JSONObject?, state: AppState, auth: Credentials) {
    // Keyed on the id, so a new id disposes the old effect and releases the previous object first.
    // A null current releases nothing.
    androidx.compose.runtime.DisposableEffect(current?.optString("id")) {
        onDispose { current?.let { state.releaseBankLead(it, auth) } }
    }
}
