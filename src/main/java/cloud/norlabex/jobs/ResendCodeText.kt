package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** Label of the resend action, counting down while the cooldown holds. */
@Composable
fun RowScope.ResendCodeText(remaining: MutableIntState) {
    // For example, 5 reads "Resend code in 5s"; zero shows the plain label.
    Text(if (remaining.intValue > 0) "Resend code in ${remaining.intValue}s" else "Resend code")
}
