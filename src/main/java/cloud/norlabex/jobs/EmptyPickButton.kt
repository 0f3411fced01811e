/*
 * Renders a list-item text button labelled "None/all" whose click always sends an empty string to
 * onPick.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Picks the empty value.
@Composable
internal fun LazyItemScope.EmptyPickButton(onPick: (String) -> Unit) {
    // Remembered per onPick, so recomposition reuses one click lambda until the callback changes.
    val emptyPick = remember(onPick) { { onPick("") } }
    TextButton(onClick = emptyPick) { Text("None/all") }
}
