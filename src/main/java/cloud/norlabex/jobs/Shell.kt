package cloud.norlabex.jobs

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The hub sections of the bottom bar, each a destination title; "More" opens the menu. */
private val hubSections = listOf(
    "Today" to "dashboard_outlined",
    "Jobs" to "work_outline",
    "Candidates" to "people_outline",
    "Pipeline" to "view_kanban_outlined",
    "More" to "more_horiz",
)

/** A record page: the GET of one job, candidate or employer. */
private val recordPath = Regex("/(jobs|jobseekers|employers)/\\{\\w+\\}")

/** The open page's title, else the stage or hub section, with the workspace consultancy below. */
@Composable
fun OnjobsTitle(page: Page?, state: AppState) {
    if (page != null) {
        Text(flutterPageTitle(page), maxLines = 1, overflow = TextOverflow.Ellipsis)
        return
    }
    Column {
        Text(
            when (state.stage) {
                Stage.PORTAL -> "Candidate portal"
                Stage.PLATFORM -> "Platform administration"
                else -> state.section
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val firm = obj(state.workspace, "consultancy").text("name")
        if (firm.isNotBlank()) Text(firm, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

/** Back closes the topmost page; the hub has no navigation icon. */
@Composable
fun OnjobsNavigation(page: Page?, state: AppState) {
    if (page != null) {
        IconButton(onClick = { state.back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    }
}

/**
 * The data bank gets its own actions, a record page its record actions, and the hub the
 * consultancy switch when the account belongs to more than one.
 */
@Composable
fun OnjobsActions(page: Page?, state: AppState, switchFirm: () -> Unit) {
    // On the hub the section's destination stands for the page, so the Data bank section gets
    // the bank actions too.
    val path = page?.op?.path
        ?: destinations.firstOrNull { it.title == state.section && state.stage == Stage.READY }?.path
    when {
        path == "/bank/queue" -> FlutterBankActions(state)
        page != null && !page.form && recordPath.matches(page.op.path) -> FlutterRecordActions(state, page)
        page == null && state.stage == Stage.READY && rows(state.account, "consultancies").size > 1 ->
            IconButton(onClick = switchFirm) { FlutterIcon("swap_horiz", "Switch consultancy") }
        // The portal and the platform have no menu: sign-out stays at hand in the bar.
        page == null && state.stage in listOf(Stage.PORTAL, Stage.PLATFORM) ->
            IconButton(onClick = { state.logout() }) { FlutterIcon("logout", Strings.logout) }
    }
}

@Composable
fun FlutterBottomNavigation(state: AppState) {
    NavigationBar {
        hubSections.forEach { (title, icon) ->
            NavigationBarItem(
                selected = state.section == title,
                onClick = { state.section = title },
                icon = { FlutterIcon(icon) },
                label = { Text(title) },
            )
        }
    }
}

/** Support mode: the platform admin works inside a consultancy; the button returns to the platform. */
@Composable
fun OnjobsPlatformBanner(state: AppState) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Support mode: ${obj(state.workspace, "consultancy").text("name")}",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = {
            state.work {
                // Without the platform view the admin's own memberships decide the stage again:
                // none gives the PLATFORM stage.
                state.session.platformView = false; state.session.tenant = null
                state.pages.clear(); state.section = "Today"; state.loadWorkspace(); state.revision++
            }
        }) { Text("Back to platform") }
    }
}

@Composable
fun ErrorBanner(message: String) {
    Text(
        message,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The menu's head: the workspace, search and the phone settings. */
@Composable
internal fun LazyItemScope.LegacyHeader(state: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            obj(state.workspace, "consultancy").text("name", "onjobs"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(displayName(state.user), style = MaterialTheme.typography.bodyMedium)
        with(LegacyMenuSearchButton(state)) { invoke() }
        PhoneSettings(state)
    }
}

@Composable
internal fun LegacyMenuItem(destination: Destination, state: AppState) {
    ListItem(
        headlineContent = { Text(destination.title) },
        modifier = Modifier.clickable(onClick = LegacyMenuOpenAction(destination, state)),
        supportingContent = { Text(destination.group) },
    )
}

/** The candidate portal: a button for each /candidate/ path of the contract, then the reload. */
@Composable
fun PortalHome(state: AppState) {
    val items: List<Any> = state.contract.operations.map { it.path }
        .filter { it.startsWith("/candidate/") && "{" !in it }.distinct()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size, PortalHomeItemsKey({ _, item -> item }, items), PortalHomeItemsContentType(items)) {
            PortalHomeItemsContent(items, state).invoke(this, it)
        }
        item { PortalHomeWorkspaceButton(state).invoke(this) }
    }
}

/** Shares the consultancy's public profile link, the /p/ link that MainActivity opens. */
fun shareProfile(context: Context, state: AppState) {
    val consultancy = obj(state.workspace, "consultancy")
    val slug = consultancy.text("slug")
    require(slug.isNotBlank()) { "This consultancy has no public profile yet." }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, consultancy.text("name"))
        .putExtra(Intent.EXTRA_TEXT, "https://app.example/p/$slug")
    context.startActivity(Intent.createChooser(send, "Share profile"))
}
