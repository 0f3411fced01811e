/*
 * Draws one row of a lazy choice list as a full-width text button that reports the chosen entry's
 * id.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ChoiceDialogItem(private val items: List<Pair<String, String>>, private val onPick: String.() -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Each pair holds an id and then its label; an index outside the list throws.
        val (id, l) = items[index]
        TextButton(onClick = { onPick(id) }, modifier = Modifier.fillMaxWidth()) {
            Text(l, modifier = Modifier.fillMaxWidth())
        }
    }
}
