/*
 * Renders a single lazy-list item as one Text, putting each string taken from data on its own
 * line; data must be a JSONArray.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONArray

class DataPageTextItem(
    private val data: Any,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(strings(data as JSONArray).joinToString("\n"))
    }
}
