/*
 * Draws the sign-in flow as Compose UI: a logo, a custom outlined text field used for mobile,
 * email and password, and a screen that switches between an entry step and a one-time-code step.
 * SignInScreen keeps all step state in remembered local variables and hands every sign-in action
 * to AppState.signIn, then reads back state.error, state.busy and state.otpNewAccount to show
 * messages, headings and disabled controls. The screen moves to the code step only through the
 * callback given to signIn. It leaves that step through back press, the top-bar arrow or "Change
 * number", and each of these also clears the code. A LaunchedEffect runs a 60-second resend
 * countdown one tick at a time.
 */
package cloud.norlabex.jobs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun BrandMark(size: Dp = 76.dp) {
    // The corner radius scales with size at 26 percent, so the default 76dp gives about 19.76dp;
    // Crop fills the clipped square without letterboxing.
    Image(
        painter = painterResource(R.drawable.brand_logo),
        contentDescription = "onjobs",
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.26f)),
        contentScale = ContentScale.Crop,
    )
}

/** 49dp text field with a single outline and a floating label. */
@Composable
fun FlutterTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    prefix: String = "",
    hint: String = "",
    onDone: () -> Unit = {},
) {
    // The same interaction source is handed to BasicTextField below, so its focus state drives the
    // border width, the outline colour, the label colour and whether the label floats.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    // The label floats onto the top border while the field is focused or holds text; an empty,
    // unfocused field shows the label inside instead, like a placeholder.
    val floated = focused || value.isNotEmpty()
    // The field and the floating label are stacked in this Box; the label is declared later, so it
    // is drawn over the field's border.
    Box(Modifier.fillMaxWidth().height(49.dp)) {
        // Every field uses ImeAction.Done, so the keyboard's action key always calls onDone, which
        // defaults to doing nothing.
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            interactionSource = interaction,
            cursorBrush = SolidColor(scheme.primary),
            modifier = Modifier
                .fillMaxWidth().height(49.dp)
                .background(if (isSystemInDarkTheme()) scheme.surfaceContainerHighest else Color.White, RoundedCornerShape(12.dp))
                .border(if (focused) 1.6.dp else 1.dp, if (focused) scheme.primary else scheme.outlineVariant, RoundedCornerShape(12.dp))
                .semantics { contentDescription = label },
        ) { inner ->
            Row(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix appears only once the label has floated, so an idle empty mobile
                // field shows just "Mobile number" and not "+91".
                if (prefix.isNotEmpty() && floated) Text(prefix, style = MaterialTheme.typography.bodyLarge)
                Box(Modifier.weight(1f)) {
                    // With no text, the inner area shows the label while idle and the hint once
                    // floated, e.g. focusing the empty mobile field swaps "Mobile number" for
                    // "98765 43210"; inner() comes after it so the cursor and typed text sit on
                    // top.
                    if (value.isEmpty()) Text(if (floated) hint else label, style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
                    inner()
                }
            }
        }
        // The label is shifted 8dp up onto the outline and painted with the field's own fill
        // colour, so it cuts a gap in the border line behind it.
        if (floated) Text(label,
            modifier = Modifier.padding(start = 10.dp).offset(y = (-8).dp)
                .background(if (isSystemInDarkTheme()) scheme.surfaceContainerHighest else Color.White).padding(horizontal = 4.dp),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.25.sp), color = if (focused) scheme.primary else scheme.onSurfaceVariant)
    }
}

/** Sign-in screen: a mobile number verified with a WhatsApp code, or email and password. */
@Composable
fun SignInScreen(state: AppState) {
    // Prefills from the saved number, keeping only its last 10 characters, e.g. "+919876543210"
    // becomes "9876543210"; a shorter saved value is kept whole.
    var mobile by remember { mutableStateOf(state.session.lastMobile.takeLast(10)) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var emailMode by remember { mutableStateOf(false) }
    var otpSent by remember { mutableStateOf(false) }
    var otp by remember { mutableStateOf("") }
    // Counts down only while otpSent is true; it is set back to 60 only inside the signIn
    // callbacks below.
    var seconds by remember { mutableIntStateOf(60) }
    val scheme = MaterialTheme.colorScheme

    FlutterSystemBars(otpSent)
    // One tick per run; the effect restarts whenever seconds changes.
    LaunchedEffect(otpSent, seconds) {
        // The count stops at 0, which is the value that enables the resend button; leaving the
        // code step freezes it at whatever value it had reached.
        if (otpSent && seconds > 0) {
            delay(1_000)
            seconds--
        }
    }
    // Enabled only on the code step, so on the entry step the back press falls through to the
    // default handling.
    BackHandler(enabled = otpSent) { otpSent = false; state.setError(null); otp = "" }

    // The mobile field's onChange already keeps digits only and caps them at 10, so the length
    // check is all the validation needed, e.g. "98765" gives the error message and no signIn call.
    fun request() {
        if (mobile.length != 10) { state.setError("Enter a 10-digit mobile number."); return }
        // This trailing lambda is the only place that sets otpSent to true, so the code step opens
        // only when signIn runs it; it also restarts the countdown at 60.
        state.signIn(mobile) {
            otpSent = true
            seconds = 60
        }
    }

    Scaffold(
        containerColor = scheme.background,
        topBar = {
            // Back arrow appears only on the OTP step — the mobile step has no top bar.
            if (otpSent) TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { otpSent = false; otp = ""; state.setError(null) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                expandedHeight = 56.dp,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isSystemInDarkTheme()) scheme.surfaceContainerLow else Color.White,
                ),
            )
        },
    ) { padding ->
        Box(
            Modifier.fillMaxSize().padding(padding).safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Aligned to the bottom of the outer Box, apart from the centred Column, so this line
            // stays pinned to the bottom while the form scrolls.
            Text(
                "App v1.1.5-preview (26)",
                modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 24.dp, vertical = 12.dp),
                color = scheme.onSurfaceVariant.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall,
            )
            // The form is capped at 468dp wide and scrolls vertically, so it stays reachable on
            // short screens or with the keyboard open.
            Column(
                Modifier.widthIn(max = 468.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                if (!otpSent) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { BrandMark() }
                    Spacer(Modifier.height(22.dp))
                    Text(
                        "onjobs",
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.8).sp,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Recruitment CRM, ATS and the consultant exchange.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(34.dp))
                    // Toggling emailMode swaps which fields are shown but keeps all their values
                    // in state. Mobile input is cleaned as the user types, e.g. "98765 43210"
                    // becomes "9876543210", and Done on that field calls request().
                    if (emailMode) {
                        FlutterTextField(
                            value = email,
                            onChange = { email = it },
                            label = "Email",
                            keyboardType = KeyboardType.Email,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Done on the password field submits the email path directly, passing
                        // empty strings for the first two arguments, the same call the Continue
                        // button makes in email mode.
                        FlutterTextField(
                            value = password,
                            onChange = { password = it },
                            label = "Password",
                            password = true,
                            onDone = { state.signIn("", "", email, password) },
                        )
                    } else FlutterTextField(
                        value = mobile,
                        onChange = { mobile = it.filter(Char::isDigit).take(10) },
                        label = "Mobile number",
                        keyboardType = KeyboardType.Phone,
                        prefix = "+91  ",
                        hint = "98765 43210",
                        onDone = ::request,
                    )
                    if (!emailMode) Spacer(Modifier.height(8.dp))
                    if (!emailMode) Text(
                        "We send a six-digit code to this number on WhatsApp. A new number creates your account.",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                    // Any error from AppState is shown in either mode, whether it was set by
                    // request() or by signIn.
                    state.error?.let { m ->
                        Spacer(Modifier.height(12.dp))
                        Text(m, style = MaterialTheme.typography.bodyMedium, color = scheme.error)
                    }
                    Spacer(Modifier.height(20.dp))
                    // Disabled while state.busy is true, so repeat taps can't start a second
                    // sign-in while one is running.
                    Button(
                        onClick = {
                            if (emailMode) state.signIn("", "", email, password) else request()
                        },
                        enabled = !state.busy,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    ) { Text("Continue") }

                    Spacer(Modifier.height(8.dp))
                    // Switching modes also clears the error, so a message about the mobile number
                    // doesn't linger over the email fields.
                    TextButton(onClick = { emailMode = !emailMode; state.setError(null) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text(if (emailMode) "Use mobile number" else "Use email instead") }
                } else {
                    // The heading comes from state.otpNewAccount, which the code step reads from
                    // AppState.
                    Text(
                        if (state.otpNewAccount) "Create your account" else "Welcome back",
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.5).sp,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Shows the same mobile value that was requested, since the mobile field is
                    // not on screen during this step and can't be edited.
                    Text(
                        "We sent a code to +91 $mobile on WhatsApp.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                    // There is no submit button on this step. signIn runs only when the filtered
                    // value reaches exactly six digits and busy is false, e.g. pasting "12 34 56"
                    // becomes "123456" and submits at once.
                    Spacer(Modifier.height(28.dp))
                    // One-time code: auto-submit the moment all 6 digits are entered.
                    OutlinedTextField(
                        value = otp,
                        onValueChange = {
                            otp = it.filter(Char::isDigit).take(6)
                            if (otp.length == 6 && !state.busy)
                                state.signIn(mobile, otp)
                        },
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textStyle = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 12.sp,
                            fontSize = 28.sp,
                            textAlign = TextAlign.Center,
                        ),
                        placeholder = { Text("6-digit code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    state.error?.let { m ->
                        Spacer(Modifier.height(12.dp))
                        Text(m, style = MaterialTheme.typography.bodyMedium, color = scheme.error)
                    }
                    // The spinner appears only on this step, because here there is no Continue
                    // button whose disabled state would show that work is in progress.
                    if (state.busy) {
                        Spacer(Modifier.height(20.dp))
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(20.dp))
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // Resend is enabled only at zero seconds and when not busy. Its callback puts
                    // seconds back to 60, which changes the LaunchedEffect key and starts the
                    // countdown again; the label reads e.g. "Resend code in 42s" until then.
                    TextButton(onClick = { state.signIn(mobile) { seconds = 60 } }, enabled = seconds == 0 && !state.busy, modifier = Modifier.fillMaxWidth()) { Text(if (seconds > 0) "Resend code in ${seconds}s" else "Resend code") }
                    // Works like the back handler: it returns to the entry step but keeps the
                    // mobile value, so the field shows the previous number ready to edit.
                    TextButton(onClick = { otpSent = false; otp = ""; state.setError(null) }, modifier = Modifier.fillMaxWidth()) { Text("Change number") }
                }
            }
        }
    }
}
