/*
 * Returns a lazy-list item that renders a Commercials card of fee, replacement and credit terms.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal fun CommercialsSection(data: JSONObject): @Composable LazyItemScope.() -> Unit = {
    FlutterInfoCard("Commercials") {
        FlutterDetailRow("Fee", "${data.text("default_fee_value", "8.33")}% of CTC")
        // optInt gives 0 when the key is missing, so an absent value reads as "0 days".
        FlutterDetailRow("Replacement", "${data.optInt("replacement_days")} days")
        FlutterDetailRow("Credit terms", "${data.optInt("credit_days")} days")
    }
}
