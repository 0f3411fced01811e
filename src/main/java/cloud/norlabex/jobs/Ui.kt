/*
 * Builds the app's top-level Compose screen from the shared AppState. Onjobs sends every stage
 * other than READY, PORTAL and PLATFORM to AuthView, unless the topmost page is a /public/ path.
 * Otherwise it lays out a Scaffold whose body shows the topmost open page, the portal or platform
 * view, or the current section. The destinations table feeds both MenuView's filtered list and
 * Onjobs' lookup from a section title to a GET operation in state.contract. ChoiceDialog is a
 * searchable picker, used here to switch consultancy, and the content is rebuilt through key()
 * whenever the last entry of state.pages or state.revision changes.
 */
package cloud.norlabex.jobs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Each entry gives a menu title, the path looked up as a GET in state.contract, an optional
 * permission passed to state.can, and an optional group that MenuView tests for Platform and
 * Consultant exchange. Titles are also the section names Onjobs matches with first() and the
 * LazyColumn keys in MenuView, so they must stay unique. Any section name that can reach Onjobs'
 * final branch must appear here, or first() throws NoSuchElementException.
 */
internal val destinations = listOf(
    Destination("Today", "/reports/dashboard", "reports.view"),
    Destination("Jobs", "/jobs", "jobs.view"),
    Destination("Candidates", "/jobseekers", "jobseekers.view"),
    Destination("Pipeline", "/applications", "pipeline.view"),
    Destination("Employers", "/employers", "employers.view"),
    Destination("Data bank", "/bank/queue", "employers.view"),
    Destination("Calls & recordings", "/telephony/calls"),
    Destination("Follow-ups", "/follow-ups"),
    Destination("Calendar", "/calendar"),
    Destination("Share links", "/share-links", "employers.manage"),
    Destination("Wall", "/wall", "wall.view"),
    Destination("Placements", "/placements", "placements.view", "Money"),
    Destination("Invoices", "/invoices", "billing.view", "Money"),
    Destination("Receipts", "/receipts", "billing.view", "Money"),
    Destination("Petty cash", "/petty-cash", "billing.view", "Money"),
    Destination("Settlements", "/settlements", "billing.view", "Money"),
    Destination("Browse jobs", "/network/browse", "network.view", "Consultant exchange"),
    Destination("My shares", "/network/shares/mine", "network.view", "Consultant exchange"),
    Destination("Directory", "/network/directory", "network.view", "Consultant exchange"),
    Destination("Collaboration requests", "/network/requests", "network.view", "Consultant exchange"),
    Destination("Collaborations", "/network/collaborations", "network.view", "Consultant exchange"),
    Destination("Reports", "reports", "reports.view", "Consultancy"),
    Destination("Business profile", "/settings/profile", "settings.manage", "Consultancy"),
    Destination("Settings", "/settings", "settings.manage", "Consultancy"),
    Destination("Team & roles", "/users", "settings.manage", "Consultancy"),
    Destination("Roles", "/roles", "settings.manage", "Consultancy"),
    Destination("Master lists", "/masters", "", "Consultancy"),
    Destination("List requests", "/masters/requests", "", "Consultancy"),
    Destination("Message templates", "/templates", "", "Consultancy"),
    Destination("Subscription", "/subscription", "", "Consultancy"),
    Destination("Access log", "/access-log", "settings.manage", "Consultancy"),
    Destination("Audit logs", "/audit-logs", "settings.manage", "Consultancy"),
    Destination("Platform", "platform", "", "Platform"),
)

/**
 * Root screen: shows notices, gates on stage, and picks what fills the Scaffold body. Order of
 * checks decides priority: an open page beats the portal, platform and section views.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Onjobs(state: AppState) {
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever state.notice changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is notice cleared, so a new notice arriving
    // meanwhile cancels the current one. Clearing notice to null restarts the effect once more
    // with nothing to show.
    LaunchedEffect(state.notice) {
        state.notice?.let {
            snackbar.showSnackbar(it)
            state.notice = null
        }
    }
    // Opens the consultancy switcher at the end of Onjobs; the app bar actions set it, and
    // dismissal or a pick clears it. Plain remember, so it does not survive activity recreation.
    var companies by remember { mutableStateOf(false) }
    // True only when the topmost page's operation path begins with /public/, e.g. a page at
    // /public/jobs/7; with no pages open it is false. It lets such pages render in the Scaffold
    // before sign-in.
    val publicFlow = state.pages.lastOrNull()?.op?.path?.startsWith("/public/") == true
    // Receives true for exactly the stages and public flow that pass the gate below, and false
    // while AuthView is shown.
    FlutterSystemBars(
        state.stage in listOf(Stage.READY, Stage.PLATFORM, Stage.PORTAL) ||
            publicFlow,
    )

    // The back gesture closes the topmost page while any page is open.
    BackHandler(state.pages.isNotEmpty()) {
        state.back()
    }

    // Returning here skips the Scaffold and the consultancy dialog. BackHandler is already
    // registered above, so back still calls state.back() while pages remain.
    if (state.stage !in listOf(Stage.READY, Stage.PORTAL, Stage.PLATFORM) && !publicFlow) {
        AuthView(state)
        return
    }

    // Topmost page of the stack, or null on the main hub; the app bar, bottom bar and body all
    // read this one value.
    val page = state.pages.lastOrNull()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { OnjobsTitle(page, state) },
                navigationIcon = { OnjobsNavigation(page, state) },
                actions = {
                    OnjobsActions(page, state) { companies = true }
                },
                expandedHeight = 56.dp,
                // White app bar in light mode, low surface container in dark mode.
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isSystemInDarkTheme()) {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    } else {
                        Color.White
                    },
                ),
            )
        },
        bottomBar = {
            // The bottom bar shows only on the main hub, not over open pages.
            if (state.stage == Stage.READY && page == null) {
                FlutterBottomNavigation(state)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The progress bar sits above all content and reflects only state.busy.
            if (state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The platform banner appears only while the session is in platform view at the READY
            // stage, above any error banner.
            if (state.session.platformView && state.stage == Stage.READY) {
                Surface(color = MaterialTheme.colorScheme.errorContainer) {
                    OnjobsPlatformBanner(state)
                }
            }
            // Shown for as long as state.error is non-null; nothing in this composable clears it.
            state.error?.let {
                Surface(color = MaterialTheme.colorScheme.errorContainer) {
                    ErrorBanner(it)
                }
            }
            // The topmost open page, if any, covers the section view.
            if (page != null) {
                // Keyed so each opened page and each revision builds afresh.
                key(page, state.revision) {
                    // The two special paths are tested before page.form, so a page with either
                    // path gets its dedicated screen even if flagged as a form. "@bank-runner" is
                    // a marker compared here, not an API path taken from the contract.
                    when {
                        page.op.path == "@bank-runner" -> BankRunner(state, page)
                        page.op.path == "/bank/import" -> BankImport(state)
                        page.form -> NativeForm(state, page)
                        else -> DataPage(state, page)
                    }
                }
            } else if (state.stage == Stage.PORTAL) {
                PortalHome(state)
            } else if (state.stage == Stage.PLATFORM) {
                // remember with no keys builds this synthetic Page once and keeps it while the
                // branch stays composed, so DataPage gets the same instance across recompositions.
                // Its operation is made up here rather than found in state.contract.
                val platformPage = remember {
                    Page(
                        Operation("GET", "@platform", "platform", "", emptyList(), emptyList(), emptyList()),
                        title = "Platform administration",
                    )
                }
                DataPage(state, platformPage)
            } else if (state.section == "More") {
                MenuView(state)
            } else if (state.section == "Today" && state.can("reports.view")) {
                // Reached only with reports.view. Without it, Today falls to the last branch,
                // whose check on the same permission then shows MenuView. key(state.revision)
                // rebuilds the dashboard whenever revision changes.
                key(state.revision) { DashboardScreen(state) }
            } else if (state.section == "Pipeline") {
                key(state.revision) { FlutterPipeline(state) }
            } else {
                // Throws if state.section matches no destination title, since first() has no
                // fallback.
                val destination = destinations.first { it.title == state.section }
                val operation = state.contract.find("GET", destination.path)
                // Falls back to the menu when the contract has no GET for the path or the user
                // lacks the permission, e.g. Jobs without jobs.view.
                if (operation == null ||
                    !state.can(destination.permission)
                ) {
                    MenuView(state)
                } else {
                    // The section is part of the key, so switching between two DataPage sections
                    // discards the old page's state instead of reusing it with a new Page.
                    key(state.section, state.revision) {
                        DataPage(state, Page(operation, title = destination.title))
                    }
                }
            }
        }
    }
    // Options pair each consultancy's id with its name, so the dialog lists names and hands back
    // the id. companies is reset before switchFirm is called, which closes the dialog whatever the
    // switch does next.
    if (companies) {
        ChoiceDialog(
            "Switch consultancy",
            rows(state.account, "consultancies").map { it.text("id") to it.text("name") },
            onDismiss = { companies = false },
        ) { id ->
            companies = false
            state.switchFirm(id)
        }
    }
}

/**
 * Options are (value, label) pairs: the list filters on the label and onPick receives the value. A
 * pick does not close the dialog, so the caller must hide it in onPick, as Onjobs does. The only
 * button calls onDismiss.
 */
@Composable
fun ChoiceDialog(
    title: String,
    options: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Plain remember, so the search text starts empty each time the dialog enters composition.
    var search by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onDismiss) {
                Text("Close")
            }
        },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    search,
                    { search = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                )
                // The height cap keeps the list bounded inside the dialog, which a LazyColumn
                // needs when its parent can grow.
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Case-insensitive match on the label. An empty search keeps every option,
                    // since every string contains the empty string. Items carry no keys, so
                    // duplicate labels still render.
                    items(options.filter { it.second.contains(search, true) }) { option ->
                        Text(
                            option.second,
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(option.first) }
                                .padding(vertical = 12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Lists the destinations this user may open, narrowed by a search field, with header and footer
 * around them.
 */
@Composable
fun MenuView(state: AppState) {
    // rememberSaveable keeps the typed query across recreation, unlike the dialog search above.
    val query = rememberSaveable { mutableStateOf("") }
    val visible = destinations
        .filter {
            // All four conditions must hold. A Consultant exchange entry such as Directory needs
            // network.view and network_enabled on the workspace's consultancy. A Platform entry
            // needs is_platform_admin on the user. optBoolean gives false when the field is
            // absent, which hides those groups.
            state.can(it.permission) &&
                (it.group != "Platform" || state.user.optBoolean("is_platform_admin")) &&
                (it.group != "Consultant exchange" ||
                    obj(state.workspace, "consultancy").optBoolean("network_enabled")) &&
                it.title.contains(query.value, ignoreCase = true)
        }
    // The search field and header are the first items and the footer the last, so they scroll with
    // the list rather than staying fixed.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LegacySearchField(query)
        }
        item {
            LegacyHeader(state)
        }
        // Keys are titles, so two destinations with the same title would make LazyColumn throw.
        items(visible, key = { it.title }) { destination ->
            LegacyMenuItem(destination, state)
        }
        item {
            LegacyFooter(state)
        }
    }
}

/**
 * Reached from Onjobs only for stages outside READY, PORTAL and PLATFORM. SIGN_IN and
 * SET_PIN/LOCKED hand off to their own screens at once. The remaining stages get this column of
 * brand text, progress, error and a stage-specific action.
 */
@Composable
fun AuthView(state: AppState) {
    if (state.stage == Stage.SIGN_IN) { SignInScreen(state); return }
    if (state.stage == Stage.SET_PIN || state.stage == Stage.LOCKED) { FlutterPinScreen(state); return }
    val mobile = rememberSaveable { mutableStateOf(state.session.lastMobile) }
    val otp = rememberSaveable { mutableStateOf("") }
    val requested = rememberSaveable { mutableStateOf(false) }
    val emailMode = rememberSaveable { mutableStateOf(false) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val pin = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            // Keeps content clear of the status bar and gesture bar.
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        Text(
            "onjobs",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.displaySmall,
        )
        Text(
            "Recruitment CRM, ATS and consultant exchange",
            style = MaterialTheme.typography.bodyMedium,
        )
        // STARTING shows the bar even when busy is false, since startup has no other visible
        // action.
        if (state.busy || state.stage == Stage.STARTING) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The error shows as plain text here rather than the banner Onjobs uses.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        when (state.stage) {
            Stage.SIGN_IN -> {
                if (emailMode.value) {
                    OutlinedTextField(
                        email.value,
                        { email.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    OutlinedTextField(
                        password.value,
                        { password.value = it },
                        Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        label = { Text("Password") },
                    )
                } else {
                    OutlinedTextField(
                        mobile.value,
                        { mobile.value = it.filter(Char::isDigit).take(15) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Mobile number") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    if (requested.value) {
                        OutlinedTextField(
                            otp.value,
                            { otp.value = it.filter(Char::isDigit).take(6) },
                            Modifier.fillMaxWidth(),
                            label = { Text("WhatsApp code") },
                            keyboardOptions =
                                KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                    }
                }
                Button(
                    {
                        state.signIn(
                            mobile.value,
                            if (requested.value) otp.value else "",
                            if (emailMode.value) email.value else "",
                            password.value,
                        ) {
                            requested.value = true
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text(
                        when {
                            emailMode.value -> "Sign in"
                            requested.value -> "Verify and sign in"
                            else -> "Send WhatsApp code"
                        },
                    )
                }
                if (requested.value && !emailMode.value) {
                    TextButton({ state.signIn(mobile.value) {} }, enabled = !state.busy) {
                        Text("Resend code")
                    }
                }
                TextButton({
                    emailMode.value = !emailMode.value
                    state.error = null
                }) {
                    Text(if (emailMode.value) "Use mobile number" else "Use email and password")
                }
            }
            Stage.SET_PIN, Stage.LOCKED -> {
                Text(
                    if (state.stage == Stage.SET_PIN) "Set a four-digit device PIN"
                    else "Unlock your desk",
                    style = MaterialTheme.typography.titleLarge,
                )
                OutlinedTextField(
                    pin.value,
                    { pin.value = it.filter(Char::isDigit).take(4) },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions =
                        KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (state.stage == Stage.SET_PIN) {
                    OutlinedTextField(
                        confirm.value,
                        { confirm.value = it.filter(Char::isDigit).take(4) },
                        label = { Text("Confirm PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions =
                            KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
                Button(
                    {
                        state.unlock(pin.value, confirm.value)
                        pin.value = ""
                        confirm.value = ""
                    },
                    enabled = !state.busy && pin.value.length == 4,
                ) { Text("Continue") }
                TextButton({ state.logout() }) { Text(Strings.logout) }
            }
            Stage.SETUP -> {
                Text("Create a consultancy or claim your candidate profile")
                // The create form appears only if the contract offers POST /consultancies.
                // Otherwise only the heading and the portal button show.
                state.contract.find("POST", "/consultancies")?.let { create ->
                    // The form scrolls in its own list, so it gets a bounded height inside this
                    // scrolling column.
                    Column(Modifier.heightIn(max = 640.dp)) {
                        // Wrapping the operation in a Page with form = true matches how Onjobs
                        // routes form pages to NativeForm. The trailing lambda sends the
                        // submission to state.work as a SubmitConsultancy job.
                        NativeForm(state, Page(create, form = true)) {
                            state.work(SubmitConsultancy(state))
                        }
                    }
                }
                // Setting the stage directly lets Onjobs pass its gate and show PortalHome on the
                // next composition, with no call made from here.
                TextButton({ state.stage = Stage.PORTAL }) { Text("I have a candidate portal") }
            }
            // ERROR offers only a retry that runs RecoverSession through state.work. The else
            // branch covers STARTING and any other stage, which show just the header and progress
            // bar.
            Stage.ERROR -> Button({ state.work(RecoverSession(state)) }) { Text(Strings.retry) }
            else -> {}
        }
    }
}
