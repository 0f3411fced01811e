/*
 * Renders one lead's calling step in a lazy list: a contact card with call and WhatsApp actions,
 * the lead's call history, then the outcome fields, separated by fixed spacers. Busy, error and
 * values are the caller's states, so actions lock while busy is true and edits flow back into
 * values.
 */
package cloud.norlabex.jobs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class BankRunnerCallCard(
    private val row: JSONObject,
    private val context: Context,
    private val state: AppState,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val values: MutableState<JSONObject>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        FlutterCallLeadCard(
            row,
            enabled = !busy.value,
            onCall = {
                try {
                    PhoneSync.dial(
                        context,
                        state.app,
                        text(row, "mobile"),
                    )
                } catch (e: Throwable) {
                    // A failed dial is reported through the shared error state instead of being
                    // thrown out of the click handler.
                    error.value = e.message
                }
            },
            onWhatsApp = {
                val phone =
                    text(row, "whatsapp", text(row, "mobile"))
                        .filter { it.isDigit() }
                try {
                    // The number is the whatsapp field with mobile passed as its fallback,
                    // stripped to digits only, so "+1 (555) 010-2030" opens wa.me/15550102030.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://wa.me/$phone"),
                        ),
                    )
                } catch (e: Throwable) {
                    error.value = e.message
                }
            },
        )
        Spacer(Modifier.height(18.dp))
        FlutterCallHistory(state, row)
        Spacer(Modifier.height(18.dp))
        // Each edit replaces the whole values object with the one the fields hand back.
        FlutterCallOutcomeFields(
            values = values.value,
            enabled = !busy.value,
            onChange = { values.value = it },
        )
        Spacer(Modifier.height(22.dp))
    }
}
