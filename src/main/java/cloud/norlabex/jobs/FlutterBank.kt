/*
 * Shows the contact bank as a filtered, paged list with a filter bar on top, and also holds the
 * lead card, call history and outcome fields meant for the calling runner. FlutterBankScreen keeps
 * one query map as its only filter state. The pickers, search box, kind buttons and chips all
 * rewrite it through filter or the search debounce, and each rewrite resets paging to page 1.
 * Effects keyed on that map fetch the queue page by page and reload the industry, city and tag
 * choices. Tapping a row or the call button hands the same query on to the runner.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Screen state is split by lifetime. query and search are keyed on page and rebuilt when a new
 * page is shown, while rows, the paging counters and the filter lists use plain remember and carry
 * over. rows starts null and is never set back to null, so later filter changes keep the old list
 * on screen until the new response arrives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlutterBankScreen(state: AppState, page: Page) {
    val scheme = MaterialTheme.colorScheme
    // In map addition the right side wins, so the page's own query overrides the default: with
    // page.query = {kind: group} the result is {kind: group}, and with no kind entry it starts as
    // {kind: employer}.
    var query by remember(page) { mutableStateOf(mapOf("kind" to "employer") + page.query) }
    // Seeded from the initial query, and keyed on page like query, so a new page clears typed text.
    var search by remember(page) { mutableStateOf(query["q"] ?: "") }
    var rows by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // total and last come from the meta block of the latest queue response; total drives the call
    // button and last decides whether "Load more" is shown.
    var total by remember { mutableIntStateOf(0) }
    var last by remember { mutableIntStateOf(1) }
    // current is the newest page loaded, not the only one shown; it is 1-based and every filter
    // change sets it back to 1.
    var current by remember { mutableIntStateOf(1) }
    // refresh is only a counter; bumping it restarts the effects keyed on it even when nothing
    // else changed.
    var refresh by remember { mutableIntStateOf(0) }
    // Each entry in these lists is read for one field only: industry, city or tag.
    var categories by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cities by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var tags by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Single path for filter edits: a blank value deletes the key instead of storing an empty
    // string, so "" from an "All" choice clears that filter. Resetting current makes the queue
    // effect fetch page 1 and replace rows rather than append.
    fun filter(key: String, value: String) {
        query = if (value.isBlank()) query - key else query + (key to value)
        current = 1
    }

    // Incremental paging: page 1 replaces, later pages append.
    LaunchedEffect(query, current, refresh, state.revision) {
        error = null
        try {
            // The page number travels only in the request and is never stored in query, so query
            // holds just the filters that the runner later receives.
            val result = state.api.request("GET", "/bank/queue", query = query + ("page" to current.toString()))
            // Example: with 20 rows shown and current moved to 2, a 20-row response leaves 40
            // rows; when current is 1, whatever was there is dropped.
            rows = if (current == 1) result.rows("data") else rows.orEmpty() + result.rows("data")
            // rows is non-null here because it was assigned on the line above; when meta has no
            // total, the count of rows loaded so far is used.
            total = result.obj("meta").optInt("total", rows!!.size)
            // Without last_page, last is 1, so "Load more" never shows.
            last = result.obj("meta").optInt("last_page", 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message replaces the list on screen; rows keep their last value underneath and
            // come back once a later run succeeds and clears error.
            error = e.message ?: "Please try again"
        }
    }
    // Keyed only on kind, tag and refresh, so changing industry, city, due or search does not
    // reload the choices, even though the full query is sent.
    LaunchedEffect(query["kind"], query["tag"], refresh) {
        try {
            // The three requests run one after another; if the second fails, categories already
            // hold the new list while cities and tags keep their old ones.
            categories = state.api.request("GET", "/bank/categories", query = query).rows("data")
            cities = state.api.request("GET", "/bank/cities", query = query).rows("data")
            tags = state.api.request("GET", "/bank/tags", query = query).rows("data")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The filter lists are optional; a failure keeps what was loaded before.
        }
    }
    // Debounce the search field before it becomes part of the query.
    LaunchedEffect(search) {
        // Each keystroke changes search and restarts this effect, cancelling the pending delay, so
        // only text left unchanged for 320 ms reaches the query. The effect also runs once on
        // first composition with the seeded text.
        delay(320)
        // Unlike filter, this stores q even when search is blank, so an emptied box leaves q
        // mapped to an empty string rather than removed.
        query = query + ("q" to search)
        current = 1
    }

    // The Box layers the call button over the column at the bottom end; the list's 96 dp bottom
    // padding leaves room below the last row.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // ── Filter bar ──────────────────────────────────────────────
            Surface(color = scheme.surfaceContainerLowest) {
                Column(Modifier.fillMaxWidth()) {
                    // Industry + city row
                    val currentCategory = query["industry"].orEmpty()
                    // The empty key heads each list, so picking the "All" entry passes "" to
                    // filter and removes that filter; server entries use the same text as both key
                    // and label.
                    val categoryItems = listOf("" to "All industries") +
                            categories.map { it.text("industry") to it.text("industry") }
                    val currentCity = query["city"].orEmpty()
                    val cityItems = listOf("" to "All cities") +
                            cities.map { it.text("city") to it.text("city") }

                    Row(
                        Modifier.padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both pickers take equal weight, so the row splits its width evenly
                        // between them.
                        Box(Modifier.weight(1f).height(36.dp)) {
                            FlutterFormPicker(
                                title = "Industry",
                                value = currentCategory,
                                choices = categoryItems,
                                onPick = { filter("industry", it) }
                            )
                        }
                        Box(Modifier.weight(1f).height(36.dp)) {
                            FlutterFormPicker(
                                title = "City",
                                value = currentCity,
                                choices = cityItems,
                                onPick = { filter("city", it) }
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))

                    // Search field
                    Box(Modifier.padding(horizontal = 10.dp).height(36.dp)) {
                        // Typing only updates search, and the query follows after the debounce.
                        // onClear reads search from state after the field has emptied it, so it
                        // passes "" and filter drops q at once instead of waiting out the delay.
                        FlutterSearchField(
                            value = search,
                            onValueChange = { search = it },
                            hint = "Company, contact person or mobile",
                            onClear = {
                                filter("q", search)
                            }
                        )
                    }
                    Spacer(Modifier.height(6.dp))

                    // Kind segmented button
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 10.dp).height(38.dp)
                    ) {
                        // An absent kind counts as employer, matching the default seeded into
                        // query.
                        SegmentedButton(
                            selected = (query["kind"]
                                    ?: "employer") == "employer",
                            onClick = { filter("kind", "employer") },
                            shape = SegmentedButtonDefaults.itemShape(0, 2)
                        ) { Text("企业") }
                        // Switching kind changes query["kind"], which also reloads the industry,
                        // city and tag choices.
                        SegmentedButton(
                            selected = query["kind"] == "group",
                            onClick = { filter("kind", "group") },
                            shape = SegmentedButtonDefaults.itemShape(1, 2)
                        ) { Text("QQ 群") }
                    }

                    // Due filter + tags scrollable row
                    Row(
                        Modifier.height(44.dp)
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The first option's empty value matches an absent due key, so "All" is
                        // selected whenever no due filter is set.
                        val dueOptions =
                            listOf(
                                "" to "All",
                                "overdue" to "Overdue",
                                "today" to "Today",
                                "week" to "This week",
                                "never" to "Never called"
                            )
                        dueOptions.forEach { (value, label) ->
                            FilterChip(
                                selected = (query["due"] ?: "") == value,
                                onClick = { filter("due", value) },
                                label = { Text(label) },
                                shape = RoundedCornerShape(9.dp)
                            )
                        }
                        // Tag chips toggle: tapping the selected tag passes "" and removes it,
                        // while tapping another replaces it, since query holds one tag at a time.
                        // Changing tag also reloads the filter choices.
                        tags.forEach { tag ->
                            FilterChip(
                                selected = query["tag"] == tag.text("tag"),
                                onClick = { filter("tag", if (query["tag"] == tag.text("tag")) "" else tag.text("tag")) },
                                label = { Text(tag.text("tag")) },
                                shape = RoundedCornerShape(9.dp)
                            )
                        }
                    }
                }
            }

            // ── Contact list ────────────────────────────────────────────
            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = { current = 1; refresh++ },
                modifier = Modifier.weight(1f)
            ) {
                // The pull indicator is never shown as refreshing; a pull sets current to 1 and
                // bumps refresh, which restarts both the queue effect and the filter-list effect.
                // Branch order matters here: an error hides any rows, a null list means the first
                // load has not finished, and only after that are empty and filled lists told
                // apart.
                when {
                    // Retry bumps refresh without touching current, so after a failure on page 3
                    // it asks for page 3 again and appends it.
                    error != null -> FlutterErrorState(error!!) { refresh++ }
                    rows == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    // rows!! holds because the null case was taken by the branch above.
                    rows!!.isEmpty() -> Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(Modifier.heightIn(max = 230.dp), contentAlignment = Alignment.TopStart) {
                            // Title example: query {kind: employer, q: ""} with an empty box gives
                            // "The bank is empty". Adding due = today, or any key besides kind and
                            // q, gives "Nothing matches", and so does typed search text.
                            FlutterEmptyState(
                                title = if (query.keys.any {
                                        it !in setOf(
                                            "kind",
                                            "q"
                                        )
                                    }) "Nothing matches" else if (search.isBlank()) "The bank is empty" else "Nothing matches",
                                hint = "Paste a list out of Excel and it becomes a calling queue.",
                                systemIcon = "contacts_outlined"
                            )
                        }
                        // The import button shows on every empty result, filtered or not.
                        FilledTonalButton(
                            onClick = { openFlutterBankImport(state) },
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Import a list")
                        }
                    }

                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The key joins source and id, so the same id from two sources stays
                        // distinct; the pair must stay unique across all appended pages, since
                        // LazyColumn rejects duplicate keys.
                        items(
                            rows!!,
                            key = { "${it.text("source")}:${it.text("id")}" }) { row ->
                            FlutterBankRow(row, scheme, state, query)
                        }
                        // Shown while the newest loaded page is before the server's last page;
                        // tapping it bumps current, and the queue effect appends the next page.
                        if (current < last) {
                            item { FlutterBankNextPage(current) { current++ } }
                        }
                    }
                }
            }
        }

        // ── FAB: runner ────────────────────────────────────────────────
        if (total > 0) ExtendedFloatingActionButton(
            text = { Text("Call $total") },
            icon = { FlutterBankFabIcon() },
            onClick = {
                state.open(
                    Operation(
                        "GET",
                        "@bank-runner",
                        "runner",
                        "",
                        emptyList(),
                        emptyList(),
                        emptyList()
                    ), query = query, title = "Calling"
                )
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = scheme.primary,
            contentColor = scheme.onPrimary
        )
    }
}

/**
 * Start the import flow: opens the /bank/import form.
 */
fun openFlutterBankImport(state: AppState) {
    // Shared by the empty-list button and the action bar, so both open the same form.
    state.open(
        Operation(
            "GET",
            "/bank/import",
            "import",
            "employers.manage",
            emptyList(),
            emptyList(),
            emptyList()
        ),
        title = "Import a list"
    )
}

/**
 * Top-bar actions for the bank: add, import, and a menu of list tools.
 */
@Composable
fun FlutterBankActions(state: AppState) {
    // menu only controls whether the dropdown is open; it is set back to false on dismiss and
    // before each entry opens its form.
    var menu by remember { mutableStateOf(false) }
    // Opens the form by method and path alone, while import passes a full Operation.
    IconButton(onClick = { state.open("POST", "/bank") }) { FlutterBankAddIcon() }
    IconButton(onClick = { openFlutterBankImport(state) }) { FlutterBankImportIcon() }
    Box {
        IconButton(onClick = { menu = true }) { FlutterBankMoreIcon() }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Each entry opens a POST form on its endpoint.
            listOf(
                "Broadcast" to "/bank/broadcast",
                "Rename a list" to "/bank/tags/rename",
                "Assign a list" to "/bank/tags/assign",
                "Delete a list" to "/bank/tags/delete"
            ).forEach { (label, path) ->
                DropdownMenuItem(
                    text = { FlutterBankActionLabel(label) },
                    onClick = { menu = false; state.open("POST", path) })
            }
        }
    }
}

/** A compact search box: the hint shows while it is empty, and the clear button empties it. */
@Composable
fun FlutterSearchField(value: String, onValueChange: (String) -> Unit, hint: String, onClear: () -> Unit) {
    // The hint is a separate Text under the BasicTextField in the same Box and is drawn only while
    // value is empty, so it never becomes part of the value.
    val scheme = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxSize(), shape = RoundedCornerShape(10.dp), color = scheme.surfaceContainerHigh) {
        Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            FlutterIcon("search", size = 18.dp, color = scheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the text take all the width left after the search icon and the clear
            // button.
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) Text(hint, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                BasicTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = scheme.onSurface), cursorBrush = SolidColor(scheme.primary))
            }
            // The text is emptied before onClear runs, so onClear reads the cleared value.
            if (value.isNotEmpty()) IconButton(onClick = { onValueChange(""); onClear() }, Modifier.size(28.dp)) {
                FlutterIcon("close", size = 16.dp, color = scheme.onSurfaceVariant)
            }
        }
    }
}

/** One bank entry; a tap opens the calling runner on it, the rest of the queue following the same filters. */
@Composable
fun FlutterBankRow(row: JSONObject, scheme: ColorScheme, state: AppState, query: Map<String, String>) {
    // A row tap passes this row as initial along with the query, while the screen's call button
    // passes only the query.
    Surface(
        onClick = {
            state.open(Operation("GET", "@bank-runner", "runner", "", emptyList(), emptyList(), emptyList()), initial = row, query = query, title = "Calling")
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = scheme.surfaceContainerLowest,
        border = BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any kind other than "group", including a missing one, gets the business icon.
            FlutterIcon(if (row.text("kind") == "group") "groups_outlined" else "business_outlined", color = scheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(row.displayName(), style = MaterialTheme.typography.titleSmall, maxLines = 1)
                // Blank parts are dropped before joining: contact "", mobile "555 0101" and city
                // "Oslo" give "555 0101 · Oslo".
                Text(
                    listOf(row.text("contact_person"), row.text("mobile"), row.text("city")).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1
                )
            }
            // The last outcome, when the entry was called before.
            val status = row.text("last_call_status")
            // Entries with no recorded status show no label.
            if (status.isNotBlank()) Text(label(status), style = MaterialTheme.typography.labelSmall, color = scheme.primary)
        }
    }
}

/**
 * Rendered only while current < last; the button does no loading itself, since onNext is the
 * screen's current++.
 */
@Composable
fun FlutterBankNextPage(current: Int, onNext: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Page current + 1 is appended to the rows already shown.
        TextButton(onClick = onNext) { Text("Load more") }
    }
}

/**
 * Small wrappers that fix the icon names and sizes used by the screen and the action bar.
 */
@Composable
fun FlutterBankFabIcon() = FlutterIcon("phone_in_talk", "Call", size = 20.dp)

@Composable
fun FlutterBankAddIcon() = FlutterIcon("add")

@Composable
fun FlutterBankImportIcon() = FlutterIcon("upload_file")

@Composable
fun FlutterBankMoreIcon() = FlutterIcon("more_vert")

/**
 * Plain text label for a dropdown entry in the action bar menu.
 */
@Composable
fun FlutterBankActionLabel(label: String) = Text(label)

/** The lead on the runner: name, contact and place, with call and WhatsApp. */
@Composable
fun FlutterCallLeadCard(row: JSONObject, enabled: Boolean, onCall: () -> Unit, onWhatsApp: () -> Unit) {
    // Up to two detail lines are shown: contact and mobile, then industry, city and tags. Blank
    // parts are dropped and a line left empty is skipped, so a lead with only a mobile shows one
    // line.
    val scheme = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = scheme.surfaceContainerLowest, border = BorderStroke(1.dp, scheme.outlineVariant)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(row.displayName(), style = MaterialTheme.typography.titleLarge)
            listOf(
                listOf(row.text("contact_person"), row.text("mobile")),
                listOf(row.text("industry"), row.text("city")) + row.optJSONArray("tags").strings()
            ).map { parts -> parts.filter { it.isNotBlank() }.joinToString(" · ") }.filter { it.isNotBlank() }.forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // enabled gates both buttons together; the card only reports taps through onCall
                // and onWhatsApp.
                Button(onClick = onCall, enabled = enabled, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                    FlutterIcon("call_outlined", size = 18.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Call")
                }
                OutlinedButton(onClick = onWhatsApp, enabled = enabled, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                    FlutterIcon("chat", size = 18.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("WhatsApp")
                }
            }
        }
    }
}

/** The lead's earlier calls from GET /bank/{source}/{id}/calls, newest first as the server sends them. */
@Composable
fun FlutterCallHistory(state: AppState, row: JSONObject) {
    val scheme = MaterialTheme.colorScheme
    // Both states are keyed on row, so switching to another lead resets them to null before its
    // calls load, instead of showing the previous lead's history.
    var calls by remember(row) { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember(row) { mutableStateOf<String?>(null) }
    // A new row restarts this effect and cancels a request still running for the old one;
    // cancellation is rethrown so it is not shown as an error.
    LaunchedEffect(row) {
        try {
            calls = state.api.request("GET", "/bank/${row.text("source")}/${row.text("id")}/calls").rows("data")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Call history", style = MaterialTheme.typography.titleSmall)
        error?.let { Text(it, color = scheme.error, style = MaterialTheme.typography.bodySmall) }
        // null means still loading and shows nothing; only an empty loaded list shows "No calls
        // yet".
        if (calls?.isEmpty() == true) Text("No calls yet", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Each entry's second line joins time, caller and notes, leaving out blank parts.
        calls.orEmpty().forEach { call ->
            Row(verticalAlignment = Alignment.Top) {
                FlutterIcon("history", size = 18.dp, color = scheme.onSurfaceVariant)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(label(call.text("call_status")), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        listOf(call.text("called_at"), call.text("user_name"), call.text("notes")).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/** The outcome of this call: its status and notes; each change hands back a new object. */
@Composable
fun FlutterCallOutcomeFields(values: JSONObject, enabled: Boolean, onChange: (JSONObject) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("How did it go?", style = MaterialTheme.typography.titleSmall)
        // No enabled flag is passed to the chips, so a disabled form is kept by ignoring the
        // selection in the callback, while the notes field uses its own enabled flag.
        FlutterCallStatusChips(values.text("call_status"), onSelected = { if (enabled) onChange(values.copy().put("call_status", it)) })
        // org.json put returns the object it was called on, so the edited copy is what reaches
        // onChange.
        OutlinedTextField(
            values.text("notes"), { onChange(values.copy().put("notes", it)) }, Modifier.fillMaxWidth(),
            enabled = enabled, label = { Text("Notes") }, minLines = 2, shape = RoundedCornerShape(12.dp)
        )
    }
}
