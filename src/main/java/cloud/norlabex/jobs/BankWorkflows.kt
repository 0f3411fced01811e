/*
 * Runs two Compose screens over a lead bank: a runner that claims one lead at a time and records
 * its call outcome, and an importer that turns pasted or picked text into bank entries. BankRunner
 * keeps its state in remembered MutableState holders and hands those same holders to next and to
 * the item helpers, so any of them can move to another lead or report an error. next claims the
 * page's initial lead on its first call, then pages through the queue, skipping any source:id key
 * already in visited. BankImport shows the Import button only once a server preview exists, and
 * "Import more" clears the result, preview and text so the flow starts over.
 */
package cloud.norlabex.jobs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The state lives in remembered holders so it survives recomposition; visited is a plain mutable
 * set, so adding keys to it never triggers recomposition.
 */
@Composable
fun BankRunner(state: AppState, page: Page) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lead = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf(false) }
    var fails by remember { mutableIntStateOf(0) }
    val visited = remember { mutableSetOf<String>() }
    // Credentials are read once, when the screen enters composition, and the same object is passed
    // to every request and to ReleaseOnDispose.
    val auth = remember { state.session.credentials() }
    val values = remember { mutableStateOf(JSONObject()) }
    // Counts the outcomes saved on this screen.
    val completed = remember { mutableIntStateOf(0) }

    // Binds this screen's holders so the buttons and the effect can call next() without repeating
    // the nine arguments.
    suspend fun next() = next(visited, page, state, auth, busy, error, lead, done, values)

    // Keyed on Unit, so the first claim runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { next() }
    // When a new lead is assigned the previous one is released, and the current lead is released
    // when the screen leaves composition.
    ReleaseOnDispose(lead.value, state, auth)
    // Spinner, error and done items are independent, so the spinner can show above the current
    // lead while next is still running.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)) {
        if (busy.value) item { CircularProgressIndicator() }
        error.value?.let { message ->
            item { BankRunnerErrorItem(message, scope, visited, page, state, auth, busy, error, lead, done, values).invoke(this) }
        }
        if (done.value) item { Text("No more leads") }
        lead.value?.let { shown ->
            // Call and WhatsApp, the call history and the outcome fields.
            item { BankRunnerCallCard(shown, context, state, busy, error, values).invoke(this) }
            item { BankRunnerItem(scope, state, shown, visited, page, busy, values, auth, error, completed, lead, done) }
            item { BankRunnerVacancyItem(scope, state, shown, visited, page, busy, values, auth, error, lead, done) }
            item {
                Row {
                    Button(onClick = { scope.launch { fails = 0; next() } }, Modifier.weight(1f)) { Text("Next") }
                    OutlinedButton(onClick = { fails += 1; scope.launch { next() } }, Modifier.weight(1f)) { Text("Skip") }
                }
            }
            item {
                // A lead without a "missing" array yields an empty list, and then no outcome card
                // is drawn.
                val missing = shown.optJSONArray("missing")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
                if (missing.isNotEmpty()) {
                    Card(Modifier.fillMaxWidth()) {
                        missing.forEach { key ->
                            OutlinedTextField(text(values.value, key), { values.value = JSONObject(values.value.toString()).put(key, it) }, label = { Text(key) })
                        }
                        Button(onClick = { scope.launch { saveCallOutcome(state, shown, auth, busy, error, values, completed, visited, page, lead, done) } }) { BankRunnerSubmitLabel(values).invoke(this) }
                    }
                }
            }
            item { BankRunnerClaimItem(scope, shown, state, auth, values, busy, error, lead, done, visited, page) }
        }
    }
}


// Claims the page's initial lead first, then the first unvisited lead of the queue that is still free.
suspend fun next(visited: MutableSet<String>, page: Page, state: AppState, auth: Credentials, busyState: MutableState<Boolean>, errorState: MutableState<String?>, leadState: MutableState<JSONObject?>, doneState: MutableState<Boolean>, valuesState: MutableState<JSONObject>) {
    // These delegated locals write straight through to the caller's holders, so the screen sees
    // every change.
    var busy by busyState
    var error by errorState
    var lead by leadState
    var done by doneState
    var values by valuesState
    // busy is raised before any request and lowered in finally, so it is cleared on success, on
    // failure and on the early return.
    busy = true
    error = null
    try {
        // The initial lead is tried only while visited is empty, which is only the first call; its
        // key is stored first, so with source "x" and id "7" the key "x:7" is skipped when the
        // same lead appears in the queue.
        if (visited.isEmpty() && text(page.initial, "id").isNotBlank()) {
            val initial = page.initial
            visited.add("${text(initial, "source")}:${text(initial, "id")}")
            try {
                state.api.request("POST", "/bank/${text(initial, "source")}/${text(initial, "id")}/claim", credentials = auth)
                lead = initial
                done = false
                values = JSONObject()
                return
            } catch (failure: ApiFailure) {
                // 409: already claimed elsewhere, fall through to the queue
                if (failure.status != 409) throw failure
            }
        }
        var number = 1
        var found: JSONObject? = null
        while (true) {
            // With Map plus, the right side wins, so "page" and "per_page" here override the same
            // keys in page.query.
            val result = state.api.request("GET", "/bank/queue", query = page.query + mapOf("page" to number.toString(), "per_page" to "100"), credentials = auth)
            for (row in rows(result, "data")) {
                val key = "${text(row, "source")}:${text(row, "id")}"
                // visited persists across calls, so a lead that was claimed or refused with 409 is
                // never tried again on this screen.
                if (visited.contains(key)) continue
                visited.add(key)
                try {
                    state.api.request("POST", "/bank/${text(row, "source")}/${text(row, "id")}/claim", credentials = auth)
                    found = row
                    // This break leaves only the row loop; the check below then sees found and
                    // ends the paging.
                    break
                } catch (failure: ApiFailure) {
                    if (failure.status != 409) throw failure
                }
            }
            // number is raised before the check, so with last_page 3 the loop stops after reading
            // page 3 (number 4 > 3); an absent last_page defaults to 1 and only the first page is
            // read.
            number++
            if (found != null || number > obj(result, "meta").optInt("last_page", 1)) break
        }
        // With no free lead left, lead becomes null and done turns true; values is cleared so
        // entries typed for the old lead do not carry over.
        lead = found
        done = found == null
        values = JSONObject()
    } catch (e: Exception) {
        // Any failure, including a claim error other than 409, stops the search with a message and
        // leaves lead as it was.
        error = e.message ?: "Please try again"
    } finally {
        busy = false
    }
}

/**
 * Keeps text, preview and busy in named holders so the helper items can read and write the same
 * state the buttons here use.
 */
@Composable
fun BankImport(state: AppState) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val textState = remember { mutableStateOf("") }
    var text by textState
    var name by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("employer") }
    var choosing by remember { mutableStateOf(false) }
    val previewState = remember { mutableStateOf<JSONObject?>(null) }
    var preview by previewState
    var result by remember { mutableStateOf<JSONObject?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                busy = true
                error = null
                try {
                    // The read runs on the IO dispatcher; if openInputStream returns null the text
                    // becomes empty.
                    text = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
                    }
                    // The old preview belonged to the previous text, so it is dropped and must be
                    // fetched again before importing.
                    preview = null
                } catch (e: Exception) {
                    // An exception without a message leaves error null, so no error item is shown.
                    error = e.message
                }
                busy = false
            }
        }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (busy) item { CircularProgressIndicator() }
        error?.let { message -> item { Text(message) } }
        // Copied to a local val so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val imported = result
        if (imported != null) {
            item { Card(Modifier.fillMaxWidth()) { Text(text(imported, "message")) } }
            item {
                Button(onClick = {
                    result = null
                    preview = null
                    text = ""
                }) { Text("Import more") }
            }
        } else {
            // The button label is the current kind key, and tapping it opens the dialog below.
            item { OutlinedButton(onClick = { choosing = true }) { Text(kind) } }
            item { OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth()) }
            item { BankImportPickRow(clipboard, pickFile, textState, previewState).invoke(this) }
            item { BankImportTextField(textState, previewState).invoke(this) }
            // The server reads the text and answers with total_rows and a sample.
            item { BankImportActionButton(scope, state, busyState, errorState, textState, previewState).invoke(this) }
            // Same local copy as above, so the preview item receives a non-null object.
            val checked = preview
            if (checked != null) {
                item { BankImportPreviewItem(checked).invoke(this) }
                item {
                    Button(onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            try {
                                // The server imports the previewed text and answers with its message.
                                result = state.api.request("POST", "/bank/import", JSONObject().put("text", text).put("kind", kind).put("name", name))
                            } catch (e: Exception) {
                                error = e.message
                            }
                            busy = false
                        }
                    }) { Text("Import") }
                }
            }
        }
    }
    if (choosing) {
        // Both the dismiss and the select callbacks close the dialog; only select changes kind.
        ChoiceDialog(
            "Import as",
            listOf("employer" to "Employers", "consultant" to "Consultants", "candidate" to "Candidates"),
            { choosing = false },
            {
                kind = it
                choosing = false
            }
        )
    }
}
