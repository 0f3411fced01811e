package cloud.norlabex.jobs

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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlutterBankScreen(state: AppState, page: Page) {
    val scheme = MaterialTheme.colorScheme
    // Keyed on page so a new page resets the filters. The kind defaults to "employer", but a
    // "kind" in page.query wins because the right side of + overrides.
    var query by remember(page) { mutableStateOf(mapOf("kind" to "employer") + page.query) }
    // Seeded once from the initial query. It is not keyed on page, so typed text outlives a page
    // change.
    var search by remember { mutableStateOf(query["q"] ?: "") }
    var rows by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var total by remember { mutableIntStateOf(0) }
    var last by remember { mutableIntStateOf(1) }
    var current by remember { mutableIntStateOf(1) }
    var refresh by remember { mutableIntStateOf(0) }
    var categories by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var cities by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var tags by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    fun filter(key: String, value: String) {
        // A blank value removes the key rather than storing "", which is why every "All" option
        // uses "". Paging restarts at 1 so the next load replaces the list instead of appending to
        // it.
        query = if (value.isBlank()) query - key else query + (key to value)
        current = 1
    }

    // Incremental paging: page 1 replaces, later pages append.
    LaunchedEffect(query, current, refresh, state.revision) {
        error = null
        try {
            // The page number is added only to the request, so query itself never holds "page".
            val result = state.api.request("GET", "/bank/queue", query = query + ("page" to current.toString()))
            // A filter change or refresh sets current back to 1 and replaces the list. Pages after
            // 1 append to what is already loaded.
            rows = if (current == 1) result.rows("data") else rows.orEmpty() + result.rows("data")
            // rows was assigned just above, so the !! cannot fail here. Without meta.total, the
            // count falls back to the rows loaded so far across all pages.
            total = result.obj("meta").optInt("total", rows!!.size)
            last = result.obj("meta").optInt("last_page", 1)
        } catch (e: CancellationException) {
            // Rethrown so that a key change cancels the stale request instead of reporting it as
            // an error.
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    // Reloads only when kind, tag or refresh change. Picking an industry, a city, a due filter or
    // typing a search leaves these lists as they are.
    LaunchedEffect(query["kind"], query["tag"], refresh) {
        try {
            // The three requests run in order, so a failure part-way leaves the earlier lists
            // updated and the later ones unchanged.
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
        // Each keystroke restarts this effect and cancels the pending delay. Only a pause of 320
        // ms reaches the query.
        delay(320)
        // Unlike filter(), this writes "q" even when the text is blank. It also runs once on first
        // composition and sets current to 1.
        query = query + ("q" to search)
        current = 1
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // ── Filter bar ──────────────────────────────────────────────
            Surface(color = scheme.surfaceContainerLowest) {
                Column(Modifier.fillMaxWidth()) {
                    // Industry + city row
                    val currentCategory = query["industry"].orEmpty()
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
                        Box(Modifier.weight(1f).height(36.dp)) {
                            FlutterFormPicker(
                                label = "Industry",
                                value = currentCategory,
                                options = categoryItems,
                                onValueChange = { filter("industry", it) }
                            )
                        }
                        Box(Modifier.weight(1f).height(36.dp)) {
                            FlutterFormPicker(
                                label = "City",
                                value = currentCity,
                                options = cityItems,
                                onValueChange = { filter("city", it) }
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))

                    // Search field
                    Box(Modifier.padding(horizontal = 10.dp).height(36.dp)) {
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
                        // A missing kind counts as "employer", matching the default above.
                        SegmentedButton(
                            selected = (query["kind"]
                                    ?: "employer") == "employer",
                            onClick = { filter("kind", "employer") },
                            shape = SegmentedButtonDefaults.itemShape(0, 2)
                        ) { Text("企业") }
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
                when {
                    // An error takes precedence over any rows already loaded. Retry bumps refresh
                    // but keeps current, so it repeats the same page.
                    error != null -> FlutterErrorState(error!!) { refresh++ }
                    // rows is null only until the first successful load. Later filter changes keep
                    // showing the old rows until new ones arrive.
                    rows == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    rows!!.isEmpty() -> Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(Modifier.heightIn(max = 230.dp), contentAlignment = Alignment.TopStart) {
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
                        items(
                            rows!!,
                            key = { "${it.text("source")}:${it.text("id")}" }) { row ->
                            FlutterBankRow(row, scheme, state, query)
                        }
                        // The extra item appears only while more pages remain.
                        if (current < last) {
                            item { FlutterBankNextPage(current) }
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

@Composable
fun FlutterBankActions(state: AppState) {
    var menu by remember { mutableStateOf(false) }
    IconButton(onClick = { state.open("POST", "/bank") }) { FlutterBankActionIcon() }
    IconButton(onClick = { openFlutterBankImport(state) }) { FlutterBankActionIconAux() }
    Box {
        IconButton(onClick = { menu = true }) { FlutterBankActionIconMore() }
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
