package cloud.norlabex.jobs

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

/**
 * One suggestion chip per city.
 * Tapping a chip passes its city to [change] under the "city" key.
 */
@Composable
fun FlowRowScope.CitySuggestionChips(cities: List<String>, change: (String, Any) -> Unit) {
    // An empty list shows no chips, and duplicate cities each get their own chip.
    for (s in cities) {
        // The click lambda is remembered per city and callback, so each chip keeps the same lambda
        // instance until either changes.
        SuggestionChip(
            onClick = remember(change, s) { { change("city", s) } },
            label = { Text(s, overflow = TextOverflow.Ellipsis, softWrap = false) },
        )
    }
}
