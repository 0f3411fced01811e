package cloud.norlabex.jobs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Action that sends the sign-in code for [mobile]. */
fun signInSendAction(
    state: AppState,
    mobile: MutableState<String>,
    requested: MutableState<Boolean>,
    remaining: MutableIntState
): () -> Unit = { send(state, mobile, requested, remaining) }

/** Asks for a WhatsApp code for a 10-digit number, then shows the code step and restarts the resend countdown. */
private fun send(state: AppState, mobile: MutableState<String>, requested: MutableState<Boolean>, remaining: MutableIntState) {
    if (mobile.value.length != 10) { state.setError("Enter a 10-digit mobile number."); return }
    state.signIn(mobile.value) {
        requested.value = true
        remaining.intValue = 60
    }
}
