package cloud.norlabex.jobs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Back arrow: returns to entering the number, resetting the requested flag,
 * the entered code and the error.
 */
@Composable
fun SignInBackButton(
    state: AppState,
    requested: MutableState<Boolean>,
    code: MutableState<String>
) {
    // Clearing the code and the error means the number form shows nothing left over from the
    // abandoned attempt.
    IconButton(
        onClick = {
            requested.value = false
            code.value = ""
            state.error = null
        }
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
