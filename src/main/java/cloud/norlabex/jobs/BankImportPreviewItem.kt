/*
 * Displays a server preview object as a heading with the row count, then one text line per sample
 * row with its cells joined by " | ".
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class BankImportPreviewItem(private val data: JSONObject) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A missing "total_rows" reads as 0, so the heading shows "0 rows to import".
        Text("${data.optInt("total_rows")} rows to import", style = MaterialTheme.typography.titleMedium)
        // With no "sample" array, only the heading is shown.
        val s = data.optJSONArray("sample") ?: return
        for (i in 0 until s.length()) {
            Text(s.optJSONArray(i).strings().joinToString(" | "), modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}
