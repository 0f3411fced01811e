/*
 * Shows detail screens for jobs, job seekers and other records fetched from the API, along with
 * buttons that act on the record currently on screen. FlutterRecruitmentDetail loads the record
 * for a page and publishes it through state.activeRecord and state.activeRecordPage. It clears
 * both when the page leaves composition. FlutterRecordActions reads those two fields back, so its
 * buttons only act once the matching page has loaded. The collection path before "/{" chooses the
 * layout: "/jobs" and "/jobseekers" get tabs, and any other path gets a single client-style list.
 * Later tabs load related lists through FlutterRelatedPanel, or show resumes embedded in the
 * record through FlutterResumePanel.
 */
package cloud.norlabex.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun FlutterRecordActions(state: AppState, page: Page) {
    // record stays null unless the published active record belongs to this exact page, so buttons
    // for one page never act on another page's data.
    val record = state.activeRecord.takeIf { state.activeRecordPage == page }
    // Collection path without the trailing record id placeholder
    val base = page.op.path.substringBefore("/{")
    val context = LocalContext.current
    // The null-aware condition creates the button only when record is non-null with a non-blank
    // mobile, which the record!! inside the handler relies on; a failure from PhoneSync.dial lands
    // in state.error instead of propagating.
    if (base == "/jobseekers" && !record?.let { text(it, "mobile") }.isNullOrBlank()) {
        IconButton(onClick = {
            runCatching { PhoneSync.dial(context, state.app, text(record!!, "mobile")) }.onFailure { state.error = it.message }
        }) { FlutterIcon("phone") }
    }
    // Only digits are kept for the wa.me link, so "+1 (555) 010-2030" becomes "15550102030".
    if (base == "/jobseekers" && !record?.let { text(it, "whatsapp") }.isNullOrBlank()) {
        IconButton(onClick = {
            val phone = text(record!!, "whatsapp").filter(Char::isDigit)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone")))
        }) { FlutterIcon("chat") }
    }
    // Editing uses the PUT operation on the same templated path, and only when state.permitted
    // accepts it.
    val editing = state.contract.find("PUT", page.op.path)?.takeIf(state::permitted)
    // Jobs are excluded here because they get their write operations through the overflow menu
    // below; elsewhere the button is shown but disabled until the record has loaded.
    if (base != "/jobs" && editing != null) {
        IconButton(onClick = { state.open(editing, page.args, record!!) }, enabled = record != null) { FlutterIcon("edit_outlined", "Edit") }
    }
    if (base == "/jobs") {
        var expanded by remember { mutableStateOf(false) }
        Box {
            IconButton(onClick = { expanded = true }) { FlutterIcon("more_vert", "More") }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Lists every non-GET operation whose path starts with this page's templated path
                // and whose parameters are all present in page.args, so any operation offered can
                // be opened with the arguments already at hand.
                state.contract.operations
                    .filter { it.method != "GET" && it.path.startsWith(page.op.path) && it.parameters.all(page.args::containsKey) && state.permitted(it) }
                    .forEach { operation ->
                        DropdownMenuItem(text = { Text(recordActionLabel(operation, page)) }, onClick = { expanded = false; state.open(operation, page.args, record!!) }, enabled = record != null)
                    }
            }
        }
    }
}

@Composable
fun FlutterDetailRow(title: String, value: String) {
    // The title column is fixed at 132dp and the value takes the remaining width; top alignment
    // keeps the title level with the first line of a wrapped value.
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(132.dp))
        // Blank values render as "-" so empty fields still show a row.
        Text(value.ifBlank { "-" }, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}

@Composable
fun FlutterRecruitmentDetail(state: AppState, page: Page) {
    // As in FlutterRecordActions, "/jobs/{id}" reduces to "/jobs" and "/jobseekers/{id}" to
    // "/jobseekers".
    val base = page.op.path.substringBefore("/{")
    val job = base == "/jobs"
    val seeker = base == "/jobseekers"
    // record, error and tab are keyed on page, so navigating to another page resets them; reload
    // is only a retry counter and needs no key.
    var record by remember(page) { mutableStateOf<JSONObject?>(null) }
    var error by remember(page) { mutableStateOf<String?>(null) }
    var tab by remember(page) { mutableIntStateOf(0) }
    var reload by remember { mutableIntStateOf(0) }
    val colors = MaterialTheme.colorScheme
    // Refetches when the page changes, when retry bumps reload, or when state.revision changes;
    // clearing record first shows the spinner during every refetch.
    LaunchedEffect(page, reload, state.revision) {
        record = null; error = null
        // The record is published to the shared state only after a successful fetch.
        // CancellationException is rethrown so a cancelled load ends normally rather than showing
        // as an error.
        try { record = obj(state.api.request("GET", page.op.resolved(page.args)), "data"); state.activeRecordPage = page; state.activeRecord = record }
        catch (problem: kotlinx.coroutines.CancellationException) { throw problem }
        catch (exception: Exception) { error = exception.message ?: "Please try again" }
    }
    // The identity check clears the shared record only if it still belongs to this page, so a
    // newer page that has already published its own record is not wiped.
    DisposableEffect(page) { onDispose { if (state.activeRecordPage === page) { state.activeRecordPage = null; state.activeRecord = null } } }
    when {
        // Retry increments reload, which restarts the LaunchedEffect above.
        error != null -> FlutterErrorState(error!!) { reload++ }
        record == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        else -> {
            val value = record!!
            val id = text(value, "id")
            // The currency symbol comes from the workspace's consultancy object, defaulting to
            // "Rs".
            val currency = text(obj(state.workspace, "consultancy"), "currency_symbol", "Rs")
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    // Pages that are neither jobs nor seekers get no tabs, so tab stays 0 and only
                    // the details list shows.
                    val tabs = when {
                        job -> listOf("Details", "Pipeline")
                        seeker -> listOf("Profile", "Resumes", "Applications", "Timeline")
                        else -> emptyList()
                    }
                    if (tabs.isNotEmpty()) {
                        ScrollableTabRow(selectedTabIndex = tab, containerColor = colors.surfaceContainerLowest, edgePadding = 0.dp) {
                            tabs.forEachIndexed { index, label -> Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) }) }
                        }
                    }
                    // For a job, the only later tab (Pipeline, index 1) loads "/applications"
                    // filtered by job_id. For seeker id 42, tab 2 loads
                    // "/jobseekers/42/applications" and tab 3 loads "/jobseekers/42/timeline". Tab
                    // 1 computes ".../resumes", but the resume panel is shown instead and that
                    // path goes unused.
                    if (tab > 0) {
                        val path = when {
                            job -> "/applications"
                            tab == 1 -> "$base/$id/resumes"
                            tab == 2 -> "$base/$id/applications"
                            else -> "$base/$id/timeline"
                        }
                        // The job pipeline and seeker applications use "No candidates yet"; the
                        // timeline uses "No activity yet".
                        if (seeker && tab == 1) FlutterResumePanel(state, page, value)
                        else FlutterRelatedPanel(state, path, if (job) mapOf("job_id" to id) else emptyMap(), if (job || tab == 2) "No candidates yet" else "No activity yet")
                    } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 90.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        when {
                            // Numeric fields go through plain and text fields through text;
                            // screening questions are shown only as a count.
                            job -> { item { RecordHero(value, "work_outline", "status") }; item { DetailsCard("Job details", mapOf("Client/Company" to text(value, "client_name"), "Location" to text(value, "location"), "Work mode" to text(value, "work_mode"), "Job type" to text(value, "job_type"), "Min exp." to "${plain(value, "min_exp")} years", "Min salary" to "$currency ${plain(value, "min_salary")}", "Max salary" to "$currency ${plain(value, "max_salary")}", "Vacancies" to plain(value, "vacancies"))) }; item { DetailsCard("Hiring plan", mapOf("Priority" to text(value, "priority"), "SLA Days" to plain(value, "sla_days"), "Expected joining day" to text(value, "expected_joining_day"), "Due date" to text(value, "due_date"), "Screening Questions" to "${rows(value, "screening_questions").size} questions")) }; if (text(value, "description").isNotBlank()) item { NotesCard("Description", text(value, "description")) }; if (text(value, "responsibilities").isNotBlank()) item { NotesCard("Responsibilities", text(value, "responsibilities")) } }
                            // The contact card carries the action buttons beneath it. The
                            // work-preferences card appears only when preferred_locations is
                            // non-empty, even though it also shows work mode and resume.
                            seeker -> { item { RecordHero(value, "person_outline", "experience_level") }; item { DetailsCard("Profile details", mapOf("Location" to text(value, "location"), "Pincode" to text(value, "pincode"), "Experience" to "${plain(value, "total_experience")} years", "Qualification" to text(value, "qualification"), "Current status" to text(value, "status"), "Notice period" to "${plain(value, "notice_period_days")} days")) }; item { Column { DetailsCard("Contact", mapOf("Mobile" to text(value, "mobile"), "WhatsApp" to text(value, "whatsapp"))); Row { FlutterRecordActions(state, page) } } }; if (text(value, "summary").isNotBlank()) item { NotesCard("Summary", text(value, "summary")) }; item { DetailsCard("Current work", mapOf("Current company" to text(value, "current_company_name"), "Current salary" to "$currency ${plain(value, "current_salary")}", "Expected salary" to "$currency ${plain(value, "expected_salary")}")) }; item { DetailsCard("Social links", mapOf("LinkedIn" to text(value, "linkedin_url"), "GitHub" to text(value, "github_url"), "Portfolio" to text(value, "portfolio_url"))) }; if (strings(value.optJSONArray("preferred_locations")).isNotEmpty()) item { DetailsCard("Work preferences", mapOf("Preferred work mode" to text(value, "preferred_work_mode"), "Preferred locations" to strings(value.optJSONArray("preferred_locations")).joinToString(", "), "Resume" to text(value, "resume_url"))) } }
                            else -> { item { RecordHero(value, "business", "status") }; item { DetailsCard("Client details", mapOf("Contact person" to text(value, "contact_person"), "Address" to text(value, "address"), "Credit days" to plain(value, "credit_days"), "GST number" to text(value, "gst_number"))) }; item { Column { DetailsCard("Contact", mapOf("Email" to text(value, "email"), "Mobile" to text(value, "mobile"), "Invoice email" to text(value, "invoice_email"))); Row { FlutterRecordActions(state, page) } } }; if (text(value, "requirements").isNotBlank()) item { NotesCard("Requirements", text(value, "requirements")) } }
                        }
                    }
                }
                // Only jobs and seekers get this button; it opens the record's "/matches"
                // subresource under a label that depends on the record type.
                if (job || seeker) ExtendedFloatingActionButton(onClick = { openFlutterRecord(state, "GET", base, id, if (job) "Find candidates" else "Find jobs", "/matches") }, icon = { FlutterIcon("auto_awesome") }, text = { Text(if (job) "Find candidates" else "Find jobs") }, containerColor = colors.primaryContainer, contentColor = colors.onPrimaryContainer, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp))
            }
        }
    }
}

@Composable
private fun FlutterRelatedPanel(state: AppState, path: String, query: Map<String, String>, emptyTitle: String) {
    // data is keyed on both path and query, while error is keyed only on path; reload is bumped by
    // retry to rerun the fetch.
    var data by remember(path, query) { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Each run clears error, then loads the "data" array; cancellation is rethrown as in the
    // detail loader.
    LaunchedEffect(path, query, reload) { error = null; try { data = rows(state.api.request("GET", path, query = query), "data") } catch (problem: kotlinx.coroutines.CancellationException) { throw problem } catch (exception: Exception) { error = exception.message ?: "Please try again" } }
    when {
        error != null -> FlutterErrorState(error!!) { reload++ }
        data == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        // Each row's headline tries job_title, then candidate_name, then "Match". The supporting
        // line joins the non-blank client name, company and stage (match score when stage is
        // blank) with " - ". The chevron appears only when can_view_details is true, and
        // checkNotNull throws if the contract has no GET "/applications/{id}".
        data!!.isEmpty() -> FlutterEmptyState(emptyTitle, "Find matches and add the ones worth putting up.", "people_outline")
        else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { data!!.forEach { related -> item { ListItem(headlineContent = { Text(text(related, "job_title", text(related, "candidate_name", "Match"))) }, supportingContent = { Text(listOf(text(related, "client_name"), text(related, "company"), text(related, "stage", text(related, "match_score"))).filter(String::isNotBlank).joinToString(" - ")) }, leadingContent = { FlutterIcon("person_outline") }, trailingContent = { if (related.optBoolean("can_view_details")) IconButton(onClick = { state.open(checkNotNull(state.contract.find("GET", "/applications/{id}")), mapOf("id" to text(related, "id"))) }) { FlutterIcon("chevron_right") } }, colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest), modifier = Modifier.clip(RoundedCornerShape(18.dp))) } } }
    }
}

@Composable
private fun FlutterResumePanel(state: AppState, page: Page, record: JSONObject) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The upload button appears only if the contract has a POST at this page's path plus
        // "/resumes", for example "/jobseekers/{id}/resumes"; it opens with page.args alone.
        state.contract.operations.firstOrNull { it.method == "POST" && it.path == "${page.op.path}/resumes" }?.let { action -> OutlinedButton(onClick = { state.open(action, page.args) }, modifier = Modifier.fillMaxWidth()) { FlutterIcon("upload"); Text("Upload resume") } }
        // A click opens url, falling back to download_url, and does nothing when both are blank.
        // The title tries original_name, then filename, then "Resume".
        rows(record, "resumes").forEach { resume -> OutlinedCard(onClick = { text(resume, "url", text(resume, "download_url")).takeIf(String::isNotBlank)?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }) { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { FlutterIcon("description_outlined"); Spacer(Modifier.width(12.dp)); Text(text(resume, "original_name", text(resume, "filename", "Resume")), Modifier.weight(1f)); FlutterIcon("open_in_new") } } }
        // When the record has no resumes, the empty state appears below the upload button.
        if (rows(record, "resumes").isEmpty()) FlutterEmptyState("No resumes yet", "Upload a resume to share with a client.", "description_outlined")
    }
}

/** The record's icon and name, with the value under [statusKey] (status or experience level) beneath. */
@Composable
private fun RecordHero(record: JSONObject, icon: String, statusKey: String) {
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(colors.primaryContainer), Alignment.Center) { FlutterIcon(icon, size = 28.dp, color = colors.onPrimaryContainer) }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(displayName(record), style = MaterialTheme.typography.headlineSmall)
            text(record, statusKey).takeIf(String::isNotBlank)?.let { Text(label(it), color = colors.primary, style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/** A titled card of label and value rows, in the map's order. */
@Composable
private fun DetailsCard(title: String, rows: Map<String, String>) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            rows.forEach { (name, value) -> FlutterDetailRow(name, value) }
        }
    }
}

@Composable
private fun NotesCard(title: String, notes: String) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(notes, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A number as written by hand: 25000.0 and "25000.00" read "25000", 2.5 stays "2.5". Text that is
 * not a number is kept, and a missing or null value is blank.
 */
fun plain(value: JSONObject, key: String): String =
    text(value, key).let { it.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: it }

/**
 * Operations on the record itself keep their title ("Edit", "Remove"); an edit or removal further
 * down names what it acts on ("Edit status"); others keep their own ("Close", "Add Application").
 */
fun recordActionLabel(operation: Operation, page: Page): String {
    val rest = operation.path.removePrefix(page.op.path).split('/').filter { it.isNotBlank() && !it.startsWith('{') }
    return if (rest.isEmpty() || operation.action !in listOf("update", "destroy")) operation.title else "${operation.title} ${label(rest.last()).lowercase()}"
}

/**
 * Opens the [method] operation at "[base]/{param}[suffix]" for record [id], whatever its parameter
 * is called; nothing opens when the contract has no such operation.
 */
fun openFlutterRecord(state: AppState, method: String, base: String, id: String, title: String, suffix: String = "") {
    val pattern = Regex(Regex.escape(base) + "/\\{(\\w+)\\}" + Regex.escape(suffix))
    val operation = state.contract.operations.firstOrNull { it.method == method && pattern.matches(it.path) } ?: return
    state.open(operation, mapOf(pattern.find(operation.path)!!.groupValues[1] to id), title = title)
}
