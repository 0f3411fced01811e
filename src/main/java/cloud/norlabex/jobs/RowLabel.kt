/*
 * Shows a row's display name as full-width text, so it fills the row-based content of the
 * list-item button.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable internal fun RowScope.RowLabel(row: JSONObject) {
    Text(text = displayName(row), modifier = Modifier.fillMaxWidth())
}
