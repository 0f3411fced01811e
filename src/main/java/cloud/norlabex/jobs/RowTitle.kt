/*
 * Shows a JSON row's name from displayName in the theme's titleLarge style as a lazy list item's
 * heading.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class RowTitle(
    private val row: JSONObject
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(displayName(row), style = MaterialTheme.typography.titleLarge)
    }
}
