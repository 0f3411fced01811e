/*
 * Draws a full-width submit button as a lazy list item that checks required fields, sends the
 * page's operation with the current values and uploads, and then routes the response. The caller
 * owns all of the MutableState holders, and this code both reads and writes them. formFooter is
 * the entry point: it builds the holder class and calls invoke inside the item scope. The busy
 * flag blocks repeat clicks and keeps the button disabled until the launched coroutine ends.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

private class SaveButtonItem(
    private val scope: CoroutineScope,
    private val tops: List<Field>,
    private val values: MutableState<JSONObject>,
    private val state: AppState,
    private val page: Page,
    private val onSaved: (() -> Unit)?,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val errors: MutableState<JSONObject>,
    private val files: MutableState<Map<String, Upload>>,
    private val result: MutableState<JSONObject?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) = itemScope.run {
        Button({
            // Ignores a click while a request is running, even if the disabled state has not yet
            // been redrawn.
            if (busy.value) return@Button
            // Busy is set before the launch, so a second click in the same frame returns early,
            // and old messages are cleared.
            busy.value = true
            error.value = null
            errors.value = JSONObject()
            scope.launch {
                try {
                    // First required field that has no value yet
                    val missing = tops.firstOrNull { f ->
                        if (!f.required || f.type == "boolean") return@firstOrNull false
                        // A file field counts as missing when no upload is stored under its key.
                        // Any other field counts as missing when its value is null or blank.
                        // Optional and boolean fields are never reported.
                        if (f.type == "file") files.value[f.key] == null
                        else values.value.isNull(f.key) || values.value.text(f.key).isBlank()
                    }
                    if (missing != null) {
                        // This is thrown inside the try, so the catch shows it like a server error
                        // and no request is sent.
                        throw IllegalArgumentException("${missing.key.label()} is required")
                    }
                    val response = state.api.request(
                        page.op.method,
                        page.op.resolved(page.args),
                        values.value,
                        files = files.value.values.toList(),
                    )
                    // These two paths reload the workspace and clear the page stack instead of
                    // showing a result. The reload runs in the app's scope: this form leaves the
                    // screen as soon as the stage changes.
                    if (page.op.path == "/consultancies" || page.op.path == "/candidate/register") {
                        onSaved?.invoke() ?: state.work { state.loadWorkspace() }
                        state.pages.clear()
                    } else if (
                        (response.optJSONObject("data")?.length() ?: 0) > 0 ||
                        response.optJSONArray("data") != null
                    ) {
                        result.value = response
                    } else onSaved?.invoke() ?: state.saved(response)
                } catch (e: Exception) {
                    error.value = e.message
                    // Only ApiFailure fills the per-field errors. Any other exception leaves the
                    // empty object set when the click began.
                    if (e is ApiFailure) errors.value = e.errors
                } finally {
                    // Runs on both success and failure, so the button is always enabled again.
                    busy.value = false
                }
            }
        }, Modifier.fillMaxWidth(), !busy.value) {
            Text(
                when {
                    // DELETE wins over preview, and preview is matched in the action without
                    // regard to case.
                    page.op.method == "DELETE" -> "Remove"
                    page.op.action.contains("preview", true) -> "Preview"
                    else -> "Save"
                },
            )
        }
    }
}

/**
 * A new SaveButtonItem is built on each composition, which is harmless because it keeps no state
 * beyond the holders passed in.
 */
@Composable
fun LazyItemScope.formFooter(scope: CoroutineScope, tops: List<Field>, values: MutableState<JSONObject>, state: AppState, page: Page, onSaved: (() -> Unit)?, busy: MutableState<Boolean>, error: MutableState<String?>, errors: MutableState<JSONObject>, files: MutableState<Map<String, Upload>>, result: MutableState<JSONObject?>) =
    SaveButtonItem(scope, tops, values, state, page, onSaved, busy, error, errors, files, result).invoke(this)
