/*
 * Shows an error message in the theme's error color with a retry button below it. Pressing retry
 * launches next in the given coroutine scope, handing it the same visited set, page, app state,
 * credentials and shared states.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every constructor value except message is held only to be passed on unchanged to next.
 */
class BankRunnerErrorItem(
    private val message: String,
    private val scope: CoroutineScope,
    private val visited: MutableSet<String>,
    private val page: Page,
    private val state: AppState,
    private val auth: Credentials,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lead: MutableState<JSONObject?>,
    private val done: MutableState<Boolean>,
    private val values: MutableState<JSONObject>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
        )
        // The button ignores busy, and its label comes from errorButtonContent.
        TextButton(
            onClick = {
                scope.launch {
                    next(
                        visited,
                        page,
                        state,
                        auth,
                        busy,
                        error,
                        lead,
                        done,
                        values,
                    )
                }
            },
            content = errorButtonContent(),
        )
    }
}

/** The retry button's label. */
fun errorButtonContent(): @Composable RowScope.() -> Unit = { Text(Strings.retry) }
