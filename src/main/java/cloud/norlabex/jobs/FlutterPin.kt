/*
 * Shows a full-screen four-digit PIN pad that either checks an existing PIN or, in the SET_PIN
 * stage, takes a new PIN twice before passing it on. All typing goes into one hidden text field,
 * and its value is mirrored into four boxes. When the fourth digit arrives, the change handler
 * does one of three things: stores the first entry, resets on a mismatch, or calls state.unlock.
 * The first entry, the current input, the local error and the dialog flag live in remember slots,
 * while stage, busy, error and workspace are read from AppState. A confirm dialog lets the user
 * log out instead.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// ── PIN entry ─────────────────────────────────────────────────────────────

@Composable
fun FlutterPinScreen(state: AppState) {
    // Worked out again on every recomposition, so a stage change in AppState switches the title,
    // subtitle and handler branches without any local reset.
    val isSetPin = state.stage == Stage.SET_PIN
    // An empty firstPin means the first of the two setup entries is still being typed; the title,
    // subtitle and handler branch all test for this.
    var firstPin by remember { mutableStateOf("") }
    var pinInput by remember { mutableStateOf("") }
    // Kept apart from state.error so a mismatch message can be set and cleared locally; when both
    // exist, the local one is shown.
    var error by remember { mutableStateOf<String?>(null) }
    var forgot by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val theme = MaterialTheme.colorScheme

    // Keyed on Unit, so it runs once when the screen enters composition and gives the hidden field
    // focus without a tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Box(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 436.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandMark()
            Spacer(Modifier.height(28.dp))
            val title = when {
                // In entry mode the greeting changes only when the name read from the workspace
                // user is non-empty.
                !isSetPin -> if (text(obj(state.workspace, "user"), "name").isNotEmpty()) "Welcome back" else "Enter your PIN"
                firstPin.isEmpty() -> "Set a login PIN"
                else -> "Confirm your PIN"
            }
            Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    !isSetPin -> "Enter your 4-digit PIN to continue."
                    firstPin.isEmpty() -> "You will use this to open onjobs on this phone, instead of waiting for a code every time."
                    else -> "Enter the same 4 digits again."
                },
                color = theme.onSurfaceVariant, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(26.dp))

            // Non-digits are dropped and input is capped at four, so a paste of "12a345" becomes
            // "1234" and completes at once. While busy the digits are kept but nothing is
            // submitted.
            BasicTextField(
                value = pinInput,
                onValueChange = { raw ->
                    val digits = raw.filter { it.isDigit() }.take(4)
                    pinInput = digits
                    if (digits.length == 4 && !state.busy) {
                        // A first setup entry is stored and the field cleared for confirmation. If
                        // the two entries differ (1234 then 1243), both are reset. Otherwise
                        // unlock gets the digits with whatever firstPin holds, which in setup
                        // equals the digits.
                        when {
                            isSetPin && firstPin.isEmpty() -> { firstPin = digits; pinInput = ""; error = null }
                            isSetPin && firstPin != digits -> {
                                firstPin = ""; pinInput = ""
                                error = "Those did not match. Start again."
                            }
                            else -> { state.unlock(digits, firstPin); pinInput = "" }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(62.dp).focusRequester(focusRequester),
                enabled = !state.busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
                decorationBox = { innerField ->
                    // The real field stays invisible; four boxes show how many digits were typed.
                    Box {
                        // Alpha 0 keeps the real field laid out and focusable but invisible.
                        // Without it, the masked characters would draw on top of the boxes.
                        Box(Modifier.alpha(0f)) { innerField() }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            for (i in 0 until 4) {
                                // A box counts as filled when its index is below the input length,
                                // so with two digits typed, boxes 0 and 1 get the primary border
                                // and dot.
                                val filled = i < pinInput.length
                                Box(
                                    Modifier
                                        .padding(horizontal = 6.dp)
                                        .width(54.dp)
                                        .height(62.dp)
                                        .background(
                                            theme.surfaceContainerHighest.copy(alpha = 0.45f),
                                            RoundedCornerShape(12.dp),
                                        )
                                        .border(
                                            if (filled) 1.6.dp else 1.dp,
                                            if (filled) theme.primary else theme.outlineVariant,
                                            RoundedCornerShape(12.dp),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (filled) {
                                        Box(Modifier.size(13.dp).background(theme.primary, CircleShape))
                                    }
                                }
                            }
                        }
                    }
                },
            )
            // The local mismatch message wins over any error reported by AppState.
            val message = error ?: state.error
            if (message != null) {
                Spacer(Modifier.height(14.dp))
                Text(message, color = theme.error, textAlign = TextAlign.Center)
            }
            // The spinner shows for as long as busy is set, the same window in which the field and
            // the forgot button are disabled.
            if (state.busy) {
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            // Only offered when entering an existing PIN, not while one is being set.
            if (!isSetPin) {
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = { forgot = true }, enabled = !state.busy) {
                    
                }
            }
        }
    }

    // Confirming closes the dialog and calls state.logout(). Dismissing it, or tapping outside,
    // only clears the flag.
    if (forgot) {
        AlertDialog(
            onDismissRequest = { forgot = false },
            title = { 
                
            },
            text = { 
                
            },
            confirmButton = {
                Button(onClick = { forgot = false; state.logout() }) { 
                    
                }
            },
            dismissButton = {
                TextButton(onClick = { forgot = false }) { 
                    
                }
            },
        )
    }
}
