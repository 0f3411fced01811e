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
