/*
 * Builds the submit button's content: a check icon, an 8 dp gap, and a label that depends on
 * whether an outcome has been chosen.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class BankRunnerSubmitLabel(private val values: MutableState<JSONObject>) {
    @Composable
    operator fun invoke(button: RowScope) {
        FlutterIcon("check", size = 18.dp)
        Spacer(Modifier.width(8.dp))
        // A blank call_status reads "Pick an outcome"; once any outcome is set the label reads
        // "Save and next".
        Text(
            if (text(values.value, "call_status").isBlank()) {
                "Pick an outcome"
            } else {
                "Save and next"
            },
        )
    }
}
