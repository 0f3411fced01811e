/*
 * Menu row with a full-width text field labelled "Rechercher" that edits shared search text.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class LegacyMenuSearchField(private val search: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Typing writes into the caller's MutableState, and the field reads its text back from it.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Rechercher") },
        )
    }
}

/**
 * Draws the field inside a lazy item without the caller building the class.
 */
@Composable
internal fun LazyItemScope.LegacySearchField(search: MutableState<String>) = with(LegacyMenuSearchField(search)) { invoke() }
