/*
 * Renders the inside of the primary sign-in button. The busy flag on the shared state picks a
 * small spinner or a text label, and the label's wording follows the email-mode flag.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The primary button's content - a spinner while working, the label otherwise. */
@Composable
fun RowScope.SignInButtonContent(state: AppState, emailMode: MutableState<Boolean>) {
    // Busy is checked before the mode, so while a request runs the spinner replaces the label in
    // either mode.
    if (state.busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.4.dp
        )
    } else {
        // The mobile-number form's label names the WhatsApp code, matching what that form sends.
        Text(
            text = if (emailMode.value) "Sign in" else "Send code on WhatsApp",
            style = MaterialTheme.typography.bodyLarge.copy(
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
