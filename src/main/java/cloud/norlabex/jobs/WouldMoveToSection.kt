/*
 * Returns a lazy-list item that shows the preferred locations as one comma-separated line inside a
 * Would move to card.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun WouldMoveToSection(data: JSONObject): @Composable LazyItemScope.() -> Unit = {
    FlutterInfoCard("Would move to") {
        Text(strings(data.optJSONArray("preferred_locations")).joinToString(", "))
    }
}
