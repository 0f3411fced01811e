/*
 * Returns a lazy-list item with a Skills card that lays out each skill string as a chip in a
 * wrapping row.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * FlowRow needs this opt-in as an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun SkillsSection(data: JSONObject): @Composable LazyItemScope.() -> Unit = {
    FlutterInfoCard("Skills") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (skill in strings(data.optJSONArray("skills"))) {
                // The empty click handler makes the chips display-only.
                AssistChip(onClick = {}, label = { Text(skill) })
            }
        }
    }
}
