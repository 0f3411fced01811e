/*
 * Renders the "Preview import" button, which sends the current CSV text to the server's import
 * preview and stores the returned data object as the preview. The class holds no state of its own:
 * busy flag, error message, input text and preview all live in MutableState holders passed in by
 * the caller. The request runs in a coroutine on the supplied scope, so the click handler returns
 * at once.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class BankImportActionButton(
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val textState: MutableState<String>,
    private val previewState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A blank text or a request already in flight disables the button, so one click starts at
        // most one request at a time.
        Button(enabled = !busyState.value && textState.value.isNotBlank(), onClick = {
            scope.launch {
                // Capture the text before the request suspends, so the response can be compared
                // with whatever the field holds when it returns.
                val text = textState.value
                // Clear any earlier error so that a successful retry does not keep showing the old
                // message.
                busyState.value = true; errorState.value = null
                // The finally block resets busy even when the request throws. A preview of text
                // that was edited meanwhile is dropped.
                try { appState.api.request("POST", "/bank/import/preview", JSONObject().put("text", text)).obj("data").let { if (text == textState.value) previewState.value = it } }
                catch (e: Exception) { errorState.value = e.message }
                finally { busyState.value = false }
            }
        }) { Text("Preview import") }
    }
}
