/*
 * The page most of the app shows: what a GET operation returns. "/bank/queue" is the data bank, and
 * job, candidate and employer records have their own detail screen. A list loads with the page's
 * query, the search and the filters and pages on; a tapped row opens its own page, or shows inline
 * when it has none; each row offers its operations. Any other result shows as one record. The "@"
 * pages (reports, platform) list the contract's pages of their area.
 */
package cloud.norlabex.jobs

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Picks one of three screens by path; in the generic case, all list state lives in the remembered
 * holders below. The load effect writes to them, and DataPageListContent hands the same holders to
 * dataPageContent, so both read and write one shared state.
 */
@Composable
fun DataPage(state: AppState, page: Page) {
    // Only the exact queue path goes to the bank screen; other "/bank/" paths stay here and get
    // the bank call button in RowActions.
    if (page.op.path == "/bank/queue") return FlutterBankScreen(state, page)
    // String.matches needs the whole path to match, so "/jobs/{id}" goes to the detail screen but
    // "/jobs" and "/jobs/{id}/notes" do not.
    if (page.op.path.matches(Regex("/(jobs|jobseekers|employers)/\\{\\w+\\}"))) return FlutterRecruitmentDetail(state, page)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The row whose more button was tapped; while it is non-null the RowActions dialog shows, and
    // setting it to null closes the dialog.
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Filter and field values; they start from the page's own query.
    val draft = remember { mutableStateOf(JSONObject(page.query)) }
    // A row opened inline; while it is set, dataPageContent shows only that record, and the
    // BackHandler below clears it.
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    // pageIndex is the 1-based page last requested; lastPage comes from meta.last_page, and the
    // next button shows only while pageIndex is below it.
    val pageIndex = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableIntStateOf(1) }
    val query = remember { mutableStateOf("") }
    // Key of the filter whose picker is open; blank means no picker.
    val filter = remember { mutableStateOf("") }
    // The last response; on later pages its "data" array holds the rows of every page fetched so
    // far.
    val result = remember { mutableStateOf<Any?>(null) }
    // count is meta.total (or the number of rows held when there is none); offset is how many rows
    // are held now.
    val count = remember { mutableIntStateOf(0) }
    val offset = remember { mutableIntStateOf(0) }
    // An "@" path names an area, not an endpoint: nothing is fetched, and the page only lists
    // operations.
    val area = page.op.path.startsWith("@")
    val operations = if (area) {
        // For "@reports" the prefix is "/reports/", so GET "/reports/sales" is kept but
        // "/reports/{id}" and "/reports" are not.
        state.contract.operations.filter { it.method == "GET" && it.path.startsWith(page.op.path.replace('@', '/') + "/") && "{" !in it.path }
    } else {
        // The filter applies only to the children, not the siblings. A child is kept when it does
        // not end in a parameter and each "{name}" in it has a value in page.args. For example,
        // with args {id}, "/jobs/{id}/notes" stays but "/jobs/{id}/notes/{noteId}" is dropped.
        state.contract.siblings(page.op) + state.contract.children(page.op)
            .filter { op -> !op.path.endsWith("}") && Regex("""\{(\w+)\}""").findAll(op.path).all { it.groupValues[1] in page.args } }
    }
    // Back is intercepted only while a row is open inline, so the first back returns to the list;
    // otherwise other handlers take it.
    BackHandler(detail.value != null) { detail.value = null }
    // A new search or filter starts again from the first page.
    LaunchedEffect(draft.value, query.value) { pageIndex.intValue = 1 }
    // Keyed on the draft, the search and the page, so any change relaunches the load and cancels a
    // request still running.
    LaunchedEffect(draft.value, query.value, pageIndex.intValue) {
        if (area) return@LaunchedEffect
        loading.value = true
        try {
            // Each draft key becomes a query parameter. "q" and "page" are added afterwards, so in
            // the map sum they override draft keys of the same name.
            val values = draft.value.keysList().associateWith { draft.value.text(it) }
            val response = state.api.request("GET", page.op.resolved(page.args), query = values + ("q" to query.value) + ("page" to pageIndex.intValue.toString()))
            // Later pages are added below the rows already shown.
            val shown = (result.value as? JSONObject)?.optJSONArray("data")
            val rows = response.optJSONArray("data")
            // Rows are merged only for a later page when both arrays exist. For example, 20 shown
            // rows plus 20 fetched become one 40-row array put back into the response; page 1
            // simply replaces it.
            if (pageIndex.intValue > 1 && shown != null && rows != null) {
                response.put("data", JSONArray().apply { for (part in listOf(shown, rows)) for (i in 0 until part.length()) put(part.get(i)) })
            }
            // Counted after the merge, so this is the total number of rows held across all pages
            // fetched.
            offset.intValue = response.optJSONArray("data")?.length() ?: 0
            // Without meta.total the count falls back to the rows held; a zero count gives
            // "Nothing to show".
            count.intValue = response.obj("meta").optInt("total", offset.intValue)
            // Defaults to 1, so a response without meta.last_page shows no next button.
            lastPage.intValue = response.obj("meta").optInt("last_page", 1)
            result.value = response
            loading.value = false
        } catch (e: CancellationException) {
            // Rethrown so that a request cancelled by a new search or page is not reported as an
            // error; the relaunched effect sets loading again.
            throw e
        } catch (e: Exception) {
            // Other failures clear loading and report the message, leaving the previous result on
            // screen.
            loading.value = false
            state.setError(e.message)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = DataPageListContent(operations, area, state, selected, context, page, draft, detail, loading, pageIndex, lastPage, query, filter, result, count, scope, offset),
    )
    // The dialog is drawn over the list while a row is selected.
    selected.value?.let { RowActions(state, page, it, selected, detail, context) }
    if (filter.value.isNotBlank()) FilterPicker(state, filter, draft, result)
}

/**
 * Emits the list in a fixed order: operations, the search field, form fields, filter chips,
 * progress, then the result. An inline record replaces all of these. pageTitles carries DataPage's
 * area flag.
 */
fun dataPageContent(
    operations: List<Operation>, pageTitles: Boolean, appState: AppState, selected: MutableState<JSONObject?>,
    context: Context, page: Page, draft: MutableState<JSONObject>, detail: MutableState<JSONObject?>,
    loading: MutableState<Boolean>, pageIndex: MutableIntState, lastPage: MutableIntState, query: MutableState<String>,
    filter: MutableState<String>, result: MutableState<Any?>, count: MutableIntState, scope: CoroutineScope,
    offset: MutableIntState, list: LazyListScope,
) {
    with(list) {
        // A row opened inline stands in for the list until back is pressed.
        detail.value?.let { row ->
            item { RowTitle(row).invoke(this) }
            // Record view order: section cards, the full record, then the row's operations.
            recordSections(row, appState, page)
            item { RecordItem(appState, row) }
            rowOperationItems(appState.rowOperations(page, row), appState, context, row, selected)
            // Ends the builder so that none of the list items are added under the inline record.
            return
        }
        if (operations.isNotEmpty()) item { OperationFlow(operations, appState, result, context, page, pageTitles) }
        // The search field shows only for index operations; typing updates query, which restarts
        // loading from page 1.
        if (page.op.action == "index") item {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        }
        val fields = page.op.fields
        // Keyed by field key so each field keeps its state when the list changes; editing writes
        // to draft, which reloads the list.
        items(fields.size, key = ItemKey({ _, field -> field.key }, fields), contentType = ItemContentType(fields)) {
            ItemContent(fields, appState, fields, draft).invoke(this, it)
        }
        // "q" is left out because the search field already sends it.
        val filters = page.op.filters.filter { it != "q" }
        if (filters.isNotEmpty()) item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (key in filters) {
                    val value = draft.value.text(key)
                    // The chip is selected when the draft holds a non-blank value, and the value
                    // is appended to the label after ": ". Tapping sets filter to the key, which
                    // opens FilterPicker.
                    FilterChip(value.isNotBlank(), { filter.value = key }, { Text(listOf(label(key), value).filter(String::isNotBlank).joinToString(": ")) })
                }
            }
        }
        // Shown above the previous result, which stays visible while the new page loads.
        if (loading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // Until the first response arrives there is nothing more to show.
        val response = result.value as? JSONObject ?: return
        when (val data = response.opt("data")) {
            is JSONArray -> {
                val rows = objects(data)
                // When objects gives no rows for a non-empty array, the array is shown as text
                // instead.
                if (rows.isEmpty() && data.length() > 0) item { DataPageTextItem(data).invoke(this) }
                // Keyed by index because rows need not carry an id; rows appended from later pages
                // leave earlier keys unchanged.
                items(rows.size, key = DataPageItemsKey({ index, _ -> index }, rows), contentType = DataPageItemsContentType(rows)) {
                    DataPageItemsContent(rows, appState, page, detail, selected).invoke(this, it)
                }
                if (count.intValue == 0) item { Text("Nothing to show", Modifier.padding(16.dp)) }
                // For example, with page 2 of 5 loaded, the button shows; on page 5 it does not.
                if (pageIndex.intValue < lastPage.intValue) item { PageNextButton(pageIndex, loading) }
            }
            is JSONObject -> {
                // A single object in "data" is shown as one record with its section cards.
                recordSections(data, appState, page)
                item { DataPageRecordItem(appState, data).invoke(this) }
            }
            else -> item { Record(appState, response) }
        }
    }
}

/** A row's operations: a .jpg opens as a file, the others open with the row as their values. */
private fun LazyListScope.rowOperationItems(actions: List<Pair<Operation, Map<String, String>>>, state: AppState, context: Context, row: JSONObject, selected: MutableState<JSONObject?>) {
    items(actions.size) { index ->
        val (op, args) = actions[index]
        // Paths ending in ".jpg" get the file item; every other operation gets a text button
        // carrying the row's argument values.
        if (op.path.endsWith(".jpg")) RowOperationItem(actions, index, state, context, row, selected)
        else TextButton(OperationAction(op, state, args, row, selected, context), Modifier.fillMaxWidth()) { OperationTitle(op).invoke(this) }
    }
}

/** The cards a record gets for what it holds, above its fields. */
private fun LazyListScope.recordSections(data: JSONObject, state: AppState, page: Page) {
    // Each card is added when the record holds at least one of its keys.
    if (data.has("industry") || data.has("gstin") || data.has("company_size")) item(content = CompanySection(data))
    if (data.has("default_fee_value") || data.has("replacement_days") || data.has("credit_days")) item(content = CommercialsSection(data))
    // ContactsSection supplies only the column content, so the card and padding are added here.
    if (data.has("contacts")) item {
        OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), content = ContactsSection(data, state, page)) }
    }
    if (data.has("skills")) item(content = SkillsSection(data))
    if (data.has("preferred_locations")) item(content = WouldMoveToSection(data))
}

/** One record's fields; ids of workspace masters show the master's name. */
@Composable
fun Record(state: AppState, row: JSONObject) {
    val masters = obj(state.workspace, "masters")
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            for (key in keysList(row)) {
                // A nested object shows its display name. An array shows the names of its object
                // entries, or else its strings, joined by ", ". JSON null shows blank.
                val shown = when (val value = row.opt(key)) {
                    is JSONObject -> displayName(value)
                    is JSONArray -> objects(value).map { displayName(it) }.ifEmpty { strings(value) }.joinToString(", ")
                    JSONObject.NULL -> ""
                    else -> rows(masters, key.removeSuffix("_id")).firstOrNull { key.endsWith("_id") && text(it, "id") == value.toString() }
                        ?.let { text(it, "name") } ?: value.toString()
                }
                FlutterDetailRow(label(key), shown)
            }
        }
    }
}

/** A list row's card: its name, a line of what identifies it, and the button for its operations. */
@Composable
fun DataPageCardContent(row: JSONObject, selected: MutableState<JSONObject?>) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(displayName(row), style = MaterialTheme.typography.titleMedium)
            // The subtitle takes the non-blank values of these keys in this order, with duplicates
            // dropped; for example, status "open" and city "north" give "open · north".
            val line = listOf("subject_name", "purpose", "status", "stage", "city", "location", "mobile", "email").map { text(row, it) }.filter(String::isNotBlank).distinct()
            if (line.isNotEmpty()) Text(line.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Selecting the row opens RowActions for it.
        IconButton({ selected.value = row }) { FlutterIcon("more_vert", "More") }
    }
}

/** The operations of the row whose button was tapped. */
@Composable
private fun RowActions(state: AppState, page: Page, row: JSONObject, selected: MutableState<JSONObject?>, detail: MutableState<JSONObject?>, context: Context) {
    val actions = state.rowOperations(page, row)
    AlertDialog(
        onDismissRequest = { selected.value = null },
        confirmButton = { TextButton({ selected.value = null }) { Text("Close") } },
        title = { Text(displayName(row)) },
        text = {
            LazyColumn {
                // Shows the detail button, then the row's operations. Bank pages add the call
                // button, and only the consultancies page adds the firm switch.
                item { DetailButton(row, selected, detail).invoke(this) }
                rowOperationItems(actions, state, context, row, selected)
                if (page.op.path.startsWith("/bank/")) item { OpenBankCall(state, row, selected).invoke(this) }
                if (page.op.path == "/platform/consultancies") item { FirmSwitchButton(state, row, selected) }
            }
        },
    )
}

/**
 * Values for the filter [filter] names: the rows it refers to (job_id: the jobs of the rows shown),
 * else the workspace's masters (by id for an "_id" key, else by name) or options for it, else the
 * values the rows shown hold.
 */
@Composable
private fun FilterPicker(state: AppState, filter: MutableState<String>, draft: MutableState<JSONObject>, result: MutableState<Any?>) {
    val key = filter.value
    // Closes the picker and writes the value into draft via copy(). A blank pick is put as null,
    // which JSONObject.put treats as removing the key, so the filter is cleared; the new draft
    // restarts loading.
    val pick: (String) -> Unit = { value ->
        filter.value = ""
        draft.value = draft.value.copy().put(key, value.ifBlank { null })
    }
    val shown = (result.value as? JSONObject)?.rows("data").orEmpty()
    // Only for "_id" keys: the objects the shown rows nest under the key without "_id" (job_id
    // gives "job"), one per id.
    val related = if (key.endsWith("_id")) shown.mapNotNull { it.optJSONObject(key.removeSuffix("_id")) }.distinctBy { it.text("id") } else emptyList()
    // Tried in order: workspace masters for the key (the value is the id for "_id" keys, else the
    // name); else the workspace options for the key; else the non-blank values in the shown rows.
    // Each value appears once.
    val choices = rows(obj(state.workspace, "masters"), key.removeSuffix("_id")).map { (if (key.endsWith("_id")) it.text("id") else it.text("name")) to it.text("name") }
        .ifEmpty { strings(obj(state.workspace, "options").optJSONArray(key)).map { it to label(it) } }
        .ifEmpty { shown.map { it.text(key) }.filter(String::isNotBlank).map { it to it } }
        .distinctBy { it.first }
    AlertDialog(
        onDismissRequest = { filter.value = "" },
        confirmButton = { TextButton({ filter.value = "" }) { Text("Close") } },
        title = { Text(label(key)) },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // The empty choice comes first and clears the filter.
                item { EmptyPickButton(pick) }
                // When related rows exist, they replace the master and option choices.
                if (related.isNotEmpty()) {
                    items(related.size, key = ChoiceDialogItemKey({ text(it as JSONObject, "id") }, related), contentType = ItemTypeAt(NoRowContentType, related)) { ItemRow(related, it, pick) }
                } else {
                    items(choices.size, key = ChoiceDialogItemKey({ (it as Pair<*, *>).first!! }, choices)) { with(ChoiceDialogItem(choices) { pick(this) }) { invoke(it) } }
                }
            }
        },
    )
}
