/*
 * Renders the home dashboard. DashboardScreen loads the dashboard report through state.api, keeps
 * the result in remembered state alongside busy and error flags, and passes it to
 * DashboardContent, which builds a greeting, two action grids, KPI rows, pipeline stage rows,
 * agenda rows and an optional network section inside one LazyColumn. Every tappable element builds
 * a HomeAction and sends it back through onAction. DashboardScreen then either shares a profile,
 * opens an app page for "@" paths, or looks up a permitted contract operation. StageColors sets
 * the order and colour of the pipeline rows, and shortMoney formats Double KPI values.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLink
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.round

// Colour per pipeline stage.
val StageColors = mapOf(
    "sourced" to Color(0xFF64748B), "shortlisted" to Color(0xFF0891B2),
    "submitted" to Color(0xFF2563EB), "interview" to Color(0xFF7C3AED),
    "selected" to Color(0xFFD97706), "offered" to Color(0xFFEA580C),
    "joined" to Color(0xFF059669), "rejected" to Color(0xFF991B1B),
    "dropped" to Color(0xFF78716C),
)

// ---------------------------------------------------------------------------
// Home / Dashboard
// ---------------------------------------------------------------------------
@Composable
fun DashboardScreen(state: AppState) {
    // Captured here so the action handler can pass it to shareProfile.
    val context = LocalContext.current
    // Starts true so the first frame shows the spinner rather than an empty box before the first
    // load finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Bumping this counter from pull-to-refresh or Retry re-runs the effect below, because the
    // counter is one of its keys.
    var refresh by remember { mutableIntStateOf(0) }
    // Read on every composition and used as an effect key, so a change in session credentials
    // triggers a reload.
    val authKey = state.session.credentials()

    // The effect restarts whenever the credentials, state.revision or the refresh counter change,
    // and each restart cancels any request still running.
    LaunchedEffect(authKey, state.revision, refresh) {
        // Clears the error but leaves data alone, so the previous content stays on screen during a
        // refresh.
        busy = true; error = null
        try {
            data = state.api.request("GET", "/reports/dashboard").obj("data")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to this generic text.
            error = e.message ?: "Please try again"
        } finally {
            // Runs on success, failure and cancellation alike, so the refresh indicator never
            // stays on.
            busy = false
        }
    }

    // isRefreshing follows busy, so the indicator also shows for reloads caused by key changes,
    // not only for pulls.
    PullToRefreshBox(
        isRefreshing = busy,
        onRefresh = { refresh++ },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The branch order matters. Once data exists it wins over error, so a failed refresh keeps
        // the old content and hides the message. The spinner only appears when there is neither
        // data nor an error.
        when {
            data != null -> DashboardContent(
                data = data!!,
                name = state.workspace.obj("user").text("name"),
                currencySymbol = state.workspace.obj("consultancy").text("currency_symbol", "Rs"),
                onAction = { action ->
                    // "@"-paths are app pages; the rest open their contract operation when permitted.
                    when {
                        // The share tile is handled in place through state.work and shareProfile
                        // rather than opened as a page.
                        action.path == "@share-profile" -> state.work {
                            shareProfile(context, state)
                        }
                        // Other "@" paths, such as "@reports" from the Reports tile, are opened as
                        // a synthetic GET Operation tagged "reports" with empty lists.
                        action.path.startsWith("@") ->
                            state.open(
                                Operation("GET", action.path, "reports", "", emptyList(), emptyList(), emptyList()),
                                title = action.title
                            )
                        else -> {
                            // The route is looked up by method and path, and takeIf drops it
                            // unless state.permitted allows it. When no route is found or it is
                            // not permitted, the tap does nothing.
                            val route = state.contract.find(action.method, action.path)
                                ?.takeIf { state.permitted(it) }
                            if (route != null) state.open(
                                route,
                                initial = action.initial,
                                query = action.query,
                                title = action.title
                            )
                        }
                    }
                },
            )
            // Error state. Retry bumps refresh just like a pull does.
            error != null -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.CloudOff, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(14.dp)); Text(error!!, style = MaterialTheme.typography.bodyMedium)
                TextButton({ refresh++ }) { Text(Strings.retry) }
            }
            // The spinner only shows while loading before any data or error exists, because the
            // two branches above take precedence.
            busy -> CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Builds the dashboard from the kpis, bank, pipeline, due_follow_ups, upcoming_interviews and
 * network parts of the report. It never navigates itself: every tap is reported through onAction
 * as a HomeAction.
 */
@Composable
fun DashboardContent(
    data: JSONObject, name: String, currencySymbol: String? = "Rs",
    onAction: (HomeAction) -> Unit,
) {
    val kpi = data.obj("kpis")
    // The lane counts in bank become tile badges. Because optInt is used, a missing count reads as
    // 0 and hides the badge.
    val bank = data.obj("bank")
    val pipeline = data.obj("pipeline")
    val acc = MaterialTheme.colorScheme

    // Databank shortcuts; badges are the lane counts.
    val laneActions = listOf(
        HomeAction("Calls", Icons.Outlined.PhoneInTalk, Color(0xFFDC2626), "GET", "/follow-ups", badge = bank.optInt("calls_due")),
        HomeAction("Databank", Icons.Outlined.Business, Color(0xFF2563EB), "GET", "/bank/queue",
            query = mapOf("kind" to "employer"), badge = bank.optInt("employers")),
        HomeAction("Consultants", Icons.Outlined.Groups, Color(0xFF7C3AED), "GET", "/bank/queue",
            query = mapOf("kind" to "consultant"), badge = bank.optInt("consultants")),
        HomeAction("Job seekers", Icons.Outlined.PersonSearch, Color(0xFF059669), "GET", "/jobseekers", badge = bank.optInt("jobseekers")),
    )
    // Keep the "/calendar" entry here. The interview section finds it with first by path, and
    // first throws if nothing matches.
    val quickActions = listOf(
        HomeAction("Add vacancy", Icons.Outlined.WorkOutline, acc.primary, "POST", "/jobs"),
        HomeAction("Add candidate", Icons.Outlined.PersonAddAlt, Color(0xFF2563EB), "POST", "/jobseekers"),
        HomeAction("Share link", Icons.Outlined.AddLink, Color(0xFF7C3AED), "GET", "/share-links"),
        HomeAction("Share profile", Icons.Outlined.IosShare, Color(0xFF2563EB), "GET", "@share-profile"),
        HomeAction("Add employer", Icons.Outlined.Business, acc.primary, "POST", "/employers"),
        HomeAction("Add consultant", Icons.Outlined.Groups, Color(0xFF7C3AED), "POST", "/bank",
            initial = JSONObject().put("kind", "consultant")),
        HomeAction("Calendar", Icons.Outlined.Event, Color(0xFF7C3AED), "GET", "/calendar"),
        HomeAction("Reports", Icons.Outlined.Insights, Color(0xFF059669), "GET", "@reports"),
    )
    val pendingFollowUps = rows(data, "due_follow_ups")
    val upcomingInterviews = rows(data, "upcoming_interviews")
    val m = 16.dp
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
        item {
            Text(
                "Hello, ${name.ifBlank { "there" }}",
                Modifier.padding(start = m, end = m, top = 18.dp),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
                color = acc.onSurface,
            )
        }
        // Both counts default to 0 through optInt when absent, which hides the banner.
        val overdueCt = kpi.optInt("follow_ups_overdue")
        val todayCt = kpi.optInt("follow_ups_today")
        // The banner shows when either count is positive. For example, overdue 2 and today 0 gives
        // "2 overdue · 0 due today". Tapping it opens the Calls lane, the first laneActions entry,
        // and the banner takes that entry's colour.
        if (overdueCt > 0 || todayCt > 0) item {
            Surface(
                onClick = { onAction(laneActions.first()) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = m, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                color = laneActions.first().color.copy(alpha = 0.1f),
            ) {
                Text("$overdueCt overdue · $todayCt due today", Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        item { HomeSection("Databank") }
        item { HomeGrid(laneActions, true, onAction) }
        item { HomeSection("Quick actions") }
        item { HomeGrid(quickActions, false, onAction) }
        item { HomeSection("Overview") }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = m), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every key in kpis becomes a row, including the two follow-up counts already used
                // by the banner.
                for (key in kpi.keys()) {
                    val value = kpi.opt(key)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label comes from the key, so "follow_ups_overdue" becomes "Follow
                        // ups overdue".
                        Text(key.replace('_', ' ').replaceFirstChar { it.uppercase() }, Modifier.weight(1f),
                            color = acc.onSurfaceVariant)
                        // Only Double values go through shortMoney, so 1250000.0 shows as "Rs 12.5
                        // L". org.json parses a whole number such as 1250000 as an integer type,
                        // and that value is printed as is.
                        Text(if (value is Double) shortMoney(value, currencySymbol ?: "Rs") else value.toString(),
                            style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
        }
        item {
            // The header button reuses the "@reports" path, which the screen turns into a
            // synthetic operation.
            HomeSection("Pipeline", "Reports") {
                onAction(HomeAction("Reports", Icons.Outlined.Insights, acc.primary, "GET", "@reports"))
            }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = m), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One row per StageColors entry, in the map's declaration order. A stage missing
                // from pipeline shows 0. Tapping a row opens /jobseekers filtered by that stage.
                for ((stage, color) in StageColors) {
                    val label = stage.replaceFirstChar { it.uppercase() }
                    Surface(
                        onClick = {
                            onAction(HomeAction(label, Icons.Outlined.PersonSearch, color, "GET", "/jobseekers",
                                query = mapOf("stage" to stage)))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = color.copy(alpha = 0.1f),
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(label, Modifier.weight(1f), color = color)
                            Text(pipeline.optInt(stage).toString(), style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
            }
        }
        // Each follow-up row opens the whole Calls lane rather than the individual item.
        if (pendingFollowUps.isNotEmpty()) {
            item { HomeSection("Due follow-ups", "View all") { onAction(laneActions.first()) } }
            for (fu in pendingFollowUps) item {
                HomeAgendaRow(fu, Icons.Outlined.PhoneInTalk) { onAction(laneActions.first()) }
            }
        }
        // Interview rows and their header both open the Calendar quick action found by its path.
        if (upcomingInterviews.isNotEmpty()) {
            item {
                HomeSection("Upcoming interviews", "Calendar") {
                    onAction(quickActions.first { it.path == "/calendar" })
                }
            }
            for (iv in upcomingInterviews) item {
                HomeAgendaRow(iv, Icons.Outlined.Event) { onAction(quickActions.first { it.path == "/calendar" }) }
            }
        }
        // optBoolean yields false when network or enabled is absent, which hides the section.
        if (data.obj("network").optBoolean("enabled")) {
            item {
                HomeSection("Network", "Open directory") {
                    onAction(HomeAction("Network", Icons.Outlined.Groups, acc.primary, "GET", "/networks"))
                }
            }
            item {
                // Falls back to "Network enabled" when the network has no name.
                Text(data.obj("network").text("name", "Network enabled"), Modifier.padding(horizontal = m),
                    style = MaterialTheme.typography.bodyMedium, color = acc.onSurfaceVariant)
            }
        }
        // Depends only on the two agenda lists. The grids, KPIs and pipeline above still render
        // when this message appears.
        if (pendingFollowUps.isEmpty() && upcomingInterviews.isEmpty()) item {
            Text("Nothing to show", Modifier.padding(32.dp), color = acc.onSurfaceVariant)
        }
    }
}

@Composable
private fun HomeSection(title: String, action: String? = null, onClick: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 10.dp).heightIn(min = 20.735.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.1).sp))
        // The button appears only when an action label is given. Without one, the default onClick
        // does nothing and is never reachable.
        if (action != null) TextButton(onClick, Modifier.heightIn(min = 32.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text(action) }
    }
}

/** compact: 2 columns below 600dp total width, else 4; otherwise 3 below 600dp, else 4. */
@Composable
private fun HomeGrid(actions: List<HomeAction>, compact: Boolean, onAction: (HomeAction) -> Unit) {
    // The horizontal padding takes 32dp out of maxWidth, so the checks below add it back to
    // compare the full width against 600dp. For example, a 400dp screen gives maxWidth 368, and
    // 368 + 32 is under 600, so the layout uses 2 columns when compact and 3 otherwise.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        val columns = if (compact) {
            if (maxWidth + 32.dp >= 600.dp) 4 else 2
        } else if (maxWidth + 32.dp < 600.dp) 3 else 4
        val spacing = 10.dp
        // Cells get a fixed width with the gaps subtracted. With maxWidth 368 and 2 columns, (368
        // − 10) / 2 = 179dp.
        val cell = (maxWidth - spacing * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            // The last chunk can be shorter. The eight quick actions at 3 columns give rows of 3,
            // 3 and 2, and the short row keeps full-size cells aligned to the start.
            actions.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                    rowItems.forEach { action ->
                        Surface(
                            onClick = { onAction(action) },
                            modifier = Modifier.width(cell),
                            shape = RoundedCornerShape(16.dp),
                            // Alpha rounded to an 8-bit step.
                            color = action.color.copy(alpha = round((if (compact) 0.12f else 0.1f) * 255f) / 255f),
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                FlutterHomeIcon(action, if (compact) 22.dp else 26.dp)
                                Spacer(Modifier.height(8.dp))
                                Text(action.title, style = MaterialTheme.typography.labelLarge, maxLines = 1)
                                // The badge shows only for a positive count.
                                if (action.badge > 0) Text(action.badge.toString(), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FlutterHomeIcon(action: HomeAction, size: Dp) {
    // The icon name is chosen by the tile title, and action.icon is ignored, so renaming a title
    // changes its icon. An unmatched title gets "help_outline".
    val name = when (action.title) {
        "Calls" -> "phone_in_talk_outlined"
        "Databank" -> "business_outlined"
        "Consultants" -> "groups_outlined"
        "Job seekers" -> "person_search_outlined"
        "Add vacancy" -> "work_outline"
        "Add candidate" -> "person_add_alt"
        "Add employer" -> "business_outlined"
        "Add consultant" -> "groups_outlined"
        "Share link" -> "add_link"
        "Share profile" -> "ios_share"
        "Calendar" -> "event_outlined"
        "Reports" -> "insights_outlined"
        else -> "help_outline"
    }
    FlutterIcon(name, null, size, action.color)
}

@Composable
private fun HomeAgendaRow(row: JSONObject, icon: ImageVector, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        onClick,
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The second argument of text serves as the fallback. The title prefers
                // subject_name, then displayName().
                Text(row.text("subject_name", row.displayName()), style = MaterialTheme.typography.titleSmall)
                // The subtitle tries purpose, then scheduled_at, then due_at, so follow-ups and
                // interviews can share this row.
                Text(row.text("purpose", row.text("scheduled_at", row.text("due_at"))), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The scale is chosen from the absolute value, while the sign stays in amount, so -2500.0 gives
 * "Rs -2.5K". Thresholds follow crore, lakh and thousand.
 */
fun shortMoney(amount: Double, symbol: String = "Rs"): String {
    val a = abs(amount)
    val (scale, suffix) = when {
        a >= 10_000_000 -> 10_000_000.0 to " Cr"
        a >= 100_000 -> 100_000.0 to " L"
        a >= 1_000 -> 1_000.0 to "K"
        else -> 1.0 to ""
    }
    // Amounts under 1,000 are rounded to whole units with round, so ties go to the even number (2.5
    // gives "2", 3.5 gives "4") and no suffix is added.
    val text = if (scale == 1.0) round(amount).toLong().toString()
    else String.format(Locale.US, if (a / scale >= 100) "%.0f" else "%.1f", amount / scale).removeSuffix(".0")
    // K is appended without a space, while L and Cr carry a leading space, so the results read "Rs
    // 2K" but "Rs 2.5 Cr".
    return "$symbol $text$suffix"
}
