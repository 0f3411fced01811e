/*
 * Binds an editable multi-line field to the shared input text. Every keystroke stores the new text
 * and drops the preview, because a preview of earlier text no longer matches the input.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class BankImportTextField(
    private val textState: MutableState<String>,
    private val previewState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // With minLines set to 8, the field opens at eight lines tall even when empty, and it
        // fills the available width.
        OutlinedTextField(
            value = textState.value,
            onValueChange = {
                textState.value = it
                previewState.value = null
            },
            label = { Text("CSV text") },
            minLines = 8,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
