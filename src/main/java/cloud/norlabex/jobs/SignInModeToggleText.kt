package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the button that switches between the email+password form and the mobile number form. */
@Composable
fun RowScope.SignInModeToggleText(emailMode: MutableState<Boolean>) {
    // The label always names the other mode, offering the form not currently shown.
    Text(
        if (emailMode.value) "Use my mobile number instead"
        else "Sign in with email and password"
    )
}
