/*
 * Renders a row with two ways to load CSV input. Pasting replaces the text with the clipboard
 * contents and clears the preview. Choosing a file only starts the picker, and the chosen Uri is
 * handled by whatever callback registered the launcher. The text and preview holders are supplied
 * by the caller.
 */
package cloud.norlabex.jobs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class BankImportPickRow(
    private val clipboard: ClipboardManager,
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val textState: MutableState<String>,
    private val previewState: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // An empty or non-text clipboard yields an empty string. Clearing the preview keeps it
            // from describing the text that was replaced.
            OutlinedButton(onClick = {
                textState.value = clipboard.getText()?.text ?: ""
                previewState.value = null
            }) { Text("Paste clipboard") }
            // The launcher takes these MIME types as the filter for which files the picker offers.
            OutlinedButton(onClick = { pickFile.launch(arrayOf("text/*", "application/csv", "application/vnd.ms-excel")) }) { Text("Choose file") }
        }
    }
}
