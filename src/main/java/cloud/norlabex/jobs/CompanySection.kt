/*
 * Returns a lazy-list item that renders a Company card of profile fields read from the given JSON
 * object.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun CompanySection(data: JSONObject): @Composable LazyItemScope.() -> Unit = {
    FlutterInfoCard("Company") {
        FlutterDetailRow("Code", data.text("code"))
        FlutterDetailRow("Industry", data.text("industry"))
        // Blank parts are dropped before joining, so a missing state shows just the city with no
        // dangling comma.
        FlutterDetailRow("Location", listOf(data.text("city"), data.text("state")).filter { it.isNotBlank() }.joinToString(", "))
        FlutterDetailRow("Phone", data.text("phone"))
        FlutterDetailRow("Email", data.text("email"))
        FlutterDetailRow("GSTIN", data.text("gstin"))
        FlutterDetailRow("Size", data.text("company_size"))
    }
}
