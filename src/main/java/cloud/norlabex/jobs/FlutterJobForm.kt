/*
 * Builds a four-step Compose form for creating or editing a vacancy, along with a title helper and
 * a card container the form uses. The form keeps the whole draft in one JSONObject state. It fills
 * that draft from the page's initial data laid over fixed defaults, and every step edits keys
 * through a single change function. Employers are fetched each time the state revision changes,
 * and they feed both the employer picker and the city suggestions. Moving forward runs a per-step
 * check. The last step builds a request body from the operation's declared fields plus the chosen
 * skills, then sends it with the page's method and resolved path.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Picks a screen title: a fixed title for the queue path, a "New" or "Edit" noun title for plain
 * vacancy, candidate and employer forms, and the page caption otherwise. For example, a PUT form
 * on "/jobseekers/{id}" gives "Edit candidate", while "/jobs/{id}/close" gives its caption because
 * the full-path regex rejects the extra segment.
 */
fun flutterPageTitle(page: Page): String {
    if (page.op.path == "/bank/queue") return "Data bank"
    if (!page.form) return page.caption
    // Keeps only the part before the first path parameter, so "/employers/{id}" and "/employers"
    // both become "/employers".
    val resource = page.op.path.substringBefore("/{")
    val noun = when (resource) {
        "/jobs" -> "vacancy"
        "/jobseekers" -> "candidate"
        "/employers" -> "employer"
        else -> return page.caption
    }
    // The prefix check alone would also accept longer paths under these resources; this check
    // requires the whole path to be the resource, or the resource followed by exactly one
    // parameter.
    if (!Regex("/(jobs|jobseekers|employers)(/\\{\\w+\\})?").matches(page.op.path)) return page.caption
    // Any method other than PUT, POST included, is titled as a new record.
    return if (page.op.method == "PUT") "Edit $noun" else "New $noun"
}

/**
 * Wraps content in a full-width rounded card with a faint outline and a bold small title. The
 * content lambda runs in a ColumnScope, so callers can stack children directly under the title.
 */
@Composable
fun FlutterInfoCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surfaceContainerLowest,
        border = BorderStroke(1.dp, colors.outlineVariant.copy(alpha = 0.5f)),
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 14.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Renders the vacancy wizard. Step 0 covers employer and priority, 1 the role, 2 experience,
 * salary and gender, and 3 skills, description and a summary. Next and Back move between steps,
 * and the final button saves.
 */
@Composable
fun FlutterJobForm(state: AppState, page: Page) {
    // A PUT operation means an existing vacancy; it hides the paste-and-parse card and changes the
    // final button label.
    val editing = page.op.method == "PUT"
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    var step by remember { mutableIntStateOf(0) }
    // Keyed on page, so opening a different page rebuilds the draft. Defaults go in first and the
    // page.initial keys are copied over them, so an existing vacancy's own values win.
    var values by remember(page) {
        mutableStateOf(JSONObject().apply {
            put("openings", 1)
            put("min_experience_months", 0)
            put("job_type", "full_time")
            put("work_mode", "onsite")
            put("priority", "normal")
            put("gender_preference", "any")
            keysList(page.initial).forEach { key -> put(key, page.initial.opt(key)) }
            // Some records carry the employer as a nested object rather than an id; its id is
            // lifted into employer_id so the picker and the employer check both see it.
            if (!has("employer_id")) page.initial.optJSONObject("employer")?.let { put("employer_id", it.opt("id")) }
        })
    }
    var employers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var parsing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Skill ids are read from skill_id, falling back to id, so rows of either shape map into the
    // same set of string ids.
    var skills by remember(page) { mutableStateOf(rows(page.initial, "skills").map { text(it, "skill_id", text(it, "id")) }.toSet()) }
    // Holds the subset of chosen skills flagged is_mandatory; on save it decides each skill's
    // is_mandatory flag.
    var mandatory by remember(page) { mutableStateOf(rows(page.initial, "skills").filter { it.optBoolean("is_mandatory") }.map { text(it, "skill_id", text(it, "id")) }.toSet()) }

    // Runs again whenever state.revision changes. Only the first 100 employers are requested, so
    // any beyond that never appear in the picker or the city chips.
    LaunchedEffect(state.revision) {
        try {
            val result = state.api.request("GET", "/employers", query = mapOf("per_page" to "100"))
            employers = rows(result, "data")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        }
    }

    // Every edit goes through here. The draft state is reassigned with the updated object rather
    // than having a key put into it without a write, which Compose would not observe.
    fun change(key: String, value: Any?) {
        values = copy(values).put(key, value)
    }

    // Only steps 0 and 1 have required fields; steps 2 and 3 always pass. An empty employer_id on
    // step 0 or an empty title on step 1 returns the message shown below the content.
    fun blocker(): String? = when {
        step == 0 && text(values, "employer_id").isBlank() -> "Choose the employer this vacancy is for."
        step == 1 && text(values, "title").isBlank() -> "The vacancy needs a title."
        else -> null
    }

    // Checks both required fields again because earlier steps can be edited after they passed. On
    // failure it jumps back to the step that owns the missing field.
    fun save() {
        // Ignores a second tap while a request is in flight; the button is also disabled while
        // busy.
        if (busy) return
        if (text(values, "employer_id").isBlank()) {
            step = 0
            error = "Choose the employer this vacancy is for."
            return
        }
        if (text(values, "title").isBlank()) {
            step = 1
            error = "The vacancy needs a title."
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                val body = JSONObject()
                // Only the operation's declared top-level fields are sent. Keys containing a dot
                // are skipped, and so is any draft key such as raw_requirement unless the
                // operation declares it.
                page.op.fields.forEach { field ->
                    if ('.' !in field.key && values.has(field.key)) {
                        // Typed text may arrive as strings, so integer and number fields are
                        // converted. For example, "5" becomes 5 for an integer field, while text
                        // that does not parse, such as "five", is sent unchanged.
                        body.put(field.key, when (field.type) {
                            "integer" -> values.opt(field.key).toString().toLongOrNull() ?: values.opt(field.key)
                            "number" -> values.opt(field.key).toString().toDoubleOrNull() ?: values.opt(field.key)
                            else -> values.opt(field.key)
                        })
                    }
                }
                // Skills are always sent, even when none are chosen, as objects pairing the
                // numeric id with whether that id is in the mandatory set.
                body.put("skills", JSONArray(skills.map { skillId -> JSONObject().put("skill_id", skillId.toLongOrNull()).put("is_mandatory", skillId in mandatory) }))
                // The response goes to state.saved. If the request throws, the message is shown
                // and the user stays on the last step.
                state.saved(state.api.request(page.op.method, page.op.resolved(page.args), body))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message
            } finally {
                // Runs on success, failure and cancellation, so the button never stays disabled.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Surface(color = colors.surfaceContainerLowest) {
            // Header with one bar and one label per step; bars up to and including the current
            // step are highlighted.
            Row(Modifier.fillMaxWidth().height(46.dp).padding(start = 12.dp, end = 12.dp, bottom = 10.dp), verticalAlignment = Alignment.Top) {
                // Only earlier steps are clickable, so the header allows going back but never
                // skips forward past the step checks.
                listOf("Employer", "Role", "Package", "Details").forEachIndexed { index, label ->
                    Column(Modifier.weight(1f).clickable(enabled = index < step) { step = index; error = null }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 4.dp)
                                .height(3.dp)
                                .background(
                                    if (index <= step) colors.primary else colors.surfaceContainerHighest,
                                    RoundedCornerShape(2.dp),
                                ),
                        )
                        Spacer(Modifier.height(5.dp))
                        Text(
                            label,
                            color = if (index <= step) colors.primary else colors.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        // Takes the space left between the header and the buttons, and centres the step content.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // each step gets its own content and scroll position
            key(step) {
                Column(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 24.dp),
                ) {
                    when (step) {
                        0 -> {
                            // The paste card is only offered when creating a vacancy.
                            if (!editing) {
                                FlutterInfoCard("Paste what the client sent") {
                                    OutlinedTextField(
                                        value = text(values, "raw_requirement"),
                                        onValueChange = { change("raw_requirement", it) },
                                        modifier = Modifier.fillMaxWidth(),
                                        placeholder = { Text("Client name, package, location, must-have skills") },
                                        shape = RoundedCornerShape(12.dp),
                                        minLines = 3,
                                        maxLines = 3,
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    OutlinedButton(
                                        onClick = {
                                            if (!parsing) {
                                                // The parsing flag prevents overlapping parse
                                                // requests; it is reset in finally whatever the
                                                // outcome.
                                                parsing = true
                                                scope.launch {
                                                    // The server reads the pasted text and answers with the fields it found;
                                                    // each one replaces the draft's value, and its skills join the chosen ones.
                                                    try {
                                                        // Sends the current pasted text and reads the found
                                                        // fields from the response's data object.
                                                        val parsed = obj(state.api.request("POST", "/jobs/parse", JSONObject().put("raw_requirement", text(values, "raw_requirement"))), "data")
                                                        keysList(parsed).filter { it != "skills" }.forEach { change(it, parsed.opt(it)) }
                                                        // Both sets grow by union, so a skill already chosen
                                                        // stays chosen, and parsed mandatory flags are added
                                                        // but never cleared.
                                                        skills = skills + rows(parsed, "skills").map { text(it, "skill_id", text(it, "id")) }
                                                        mandatory = mandatory + rows(parsed, "skills").filter { it.optBoolean("is_mandatory") }.map { text(it, "skill_id", text(it, "id")) }
                                                        error = null
                                                    } catch (exception: CancellationException) {
                                                        throw exception
                                                    } catch (exception: Exception) {
                                                        error = exception.message
                                                    } finally {
                                                        parsing = false
                                                    }
                                                }
                                            }
                                        },
                                        enabled = !parsing,
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(12.dp),
                                    ) { Text(if (parsing) "Reading..." else "Fill in from text") }
                                }
                                Spacer(Modifier.height(18.dp))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Box(Modifier.weight(1f)) {
                                    // The picker works with string ids while the draft stores
                                    // employer_id as a number, so the selection is converted back
                                    // with toLongOrNull.
                                    FlutterFormPicker(
                                        "Employer",
                                        text(values, "employer_id"),
                                        employers.map { text(it, "id") to text(it, "name") },
                                    ) {
                                        change("employer_id", it.toLongOrNull())
                                        // Fills the city from the chosen employer only when no
                                        // city has been entered, so a typed or parsed city is
                                        // kept. Reading values here already sees the employer_id
                                        // just set.
                                        if (text(values, "city").isBlank()) change("city", employers.firstOrNull { employer -> text(employer, "id") == it }?.let { employer -> text(employer, "city") })
                                        error = null
                                    }
                                }
                                // Opens the employer creation form. This screen's employer list
                                // reloads only when state.revision changes.
                                FilledTonalIconButton(onClick = { state.open("POST", "/employers") }, modifier = Modifier.size(48.dp)) {
                                    FlutterIcon("add", size = 22.dp, color = MaterialTheme.colorScheme.onSecondaryContainer)
                                }
                            }
                            Spacer(Modifier.height(18.dp))
                            // options falls back to these three values when the workspace lists
                            // none.
                            FlutterFormChoices("How urgent", options(state, "priorities", listOf("normal", "high", "urgent")), text(values, "priority")) { change("priority", it) }
                        }
                        1 -> {
                            FlutterFormText(values, "title", "Job title", ::change)
                            // Up to 14 designation names from the workspace masters become chips,
                            // and tapping one replaces the title.
                            val designations = rows(obj(state.workspace, "masters"), "designation").take(14)
                            if (designations.isNotEmpty()) {
                                Spacer(Modifier.height(10.dp))
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    designations.forEach { SuggestionChip(onClick = { change("title", text(it, "name")) }, label = { Text(text(it, "name"), maxLines = 1) }) }
                                }
                            }
                            Spacer(Modifier.height(18.dp))
                            FlutterFormText(values, "city", "City", ::change)
                            // City chips come from the loaded employers: blanks are dropped,
                            // duplicates removed, the rest sorted and capped at 12.
                            val cities = employers.map { text(it, "city") }.filter { it.isNotBlank() }.distinct().sorted().take(12)
                            if (cities.isNotEmpty()) {
                                Spacer(Modifier.height(10.dp))
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    CitySuggestionChips(cities, ::change)
                                }
                            }
                            Spacer(Modifier.height(20.dp))
                            // The chips and the text field below edit the same openings key. A
                            // chip stores an Int, and whatever the text field stores is converted
                            // on save when openings is declared as an integer field.
                            FlutterFormChoices("Openings", listOf(1, 2, 3, 5, 10, 20).map { it.toString() to it.toString() }, text(values, "openings")) { change("openings", it.toInt()) }
                            FlutterFormText(values, "openings", "How many?", ::change, KeyboardType.Number)
                            Spacer(Modifier.height(16.dp))
                            FlutterFormChoices("Type", options(state, "job_types", listOf("full_time", "part_time", "contract", "internship")), text(values, "job_type"), { change("job_type", it) })
                            FlutterFormChoices("Work mode", options(state, "work_modes", listOf("onsite", "remote", "hybrid")), text(values, "work_mode"), { change("work_mode", it) })
                        }
                        2 -> {
                            // Each range is a label, a minimum in months and a maximum in months,
                            // with -1 meaning no upper limit. Labels must stay unique because a
                            // pick is looked up by label.
                            val ranges = listOf(
                                Triple("Fresher", 0, 12), Triple("1-3 yrs", 12, 36), Triple("2-5 yrs", 24, 60),
                                Triple("5-8 yrs", 60, 96), Triple("8-12 yrs", 96, 144), Triple("10+ yrs", 120, -1), Triple("Any", 0, -1),
                            )
                            // When read back, a missing maximum and a stored JSON null both give
                            // -1, so the default draft (min 0, no max) shows "Any".
                            val minExperience = values.optInt("min_experience_months")
                            val maxExperience = values.optInt("max_experience_months", -1)
                            // A chip is highlighted only when both bounds match a range exactly.
                            // For example, 24 and 60 shows "2-5 yrs", while 24 and 36 shows
                            // nothing selected.
                            FlutterFormChoices("Experience", ranges.map { it.first to it.first }, ranges.firstOrNull { it.second == minExperience && it.third == maxExperience }?.first.orEmpty()) { selected ->
                                val range = ranges.first { it.first == selected }
                                change("min_experience_months", range.second)
                                // The open upper bound is stored as JSON null rather than -1, so
                                // no maximum is sent.
                                change("max_experience_months", if (range.third < 0) JSONObject.NULL else range.third)
                            }
                            Spacer(Modifier.height(22.dp))
                            // Bands are yearly amounts where 300_000 is 3L. A zero minimum or a
                            // negative maximum means that bound is left unset.
                            val bands = listOf(
                                Triple("Up to 3L", 0, 300_000), Triple("3-5L", 300_000, 500_000), Triple("5-8L", 500_000, 800_000),
                                Triple("8-12L", 800_000, 1_200_000), Triple("12-18L", 1_200_000, 1_800_000), Triple("18-25L", 1_800_000, 2_500_000),
                                Triple("25L+", 2_500_000, -1), Triple("Not fixed", 0, -1),
                            )
                            // A null or missing min_ctc reads as 0, so "Up to 3L" (stored as null
                            // and 300000) and "Not fixed" (both null) still match when shown
                            // again.
                            val minCtc = values.optInt("min_ctc")
                            val maxCtc = values.optInt("max_ctc", -1)
                            FlutterFormChoices("Salary a year", bands.map { it.first to it.first }, bands.firstOrNull { it.second == minCtc && it.third == maxCtc }?.first.orEmpty()) { selected ->
                                val band = bands.first { it.first == selected }
                                // A zero minimum is stored as null, so "Up to 3L" and "Not fixed"
                                // send no minimum.
                                change("min_ctc", if (band.second == 0) JSONObject.NULL else band.second)
                                change("max_ctc", if (band.third < 0) JSONObject.NULL else band.third)
                            }
                            Spacer(Modifier.height(22.dp))
                            FlutterFormChoices("Gender preference", listOf("any" to "No preference", "male" to "Male", "female" to "Female"), text(values, "gender_preference")) { change("gender_preference", it) }
                        }
                        else -> {
                            Text("Tap a skill to add it. Tap again to make it mandatory.", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(8.dp))
                            FlutterSkillPicker(state, skills) { next ->
                                // a tapped skill that is already chosen becomes mandatory first, then is removed
                                val removed = skills - next
                                if (removed.isNotEmpty()) {
                                    // Only the first removed id is acted on; when nothing was
                                    // removed, the picker's set replaces skills directly.
                                    val id = removed.first()
                                    if (id !in mandatory) mandatory = mandatory + id else {
                                        // On the second tap the mandatory mark is cleared and the
                                        // skill is removed in the same update.
                                        mandatory = mandatory - id
                                        skills = next
                                    }
                                } else skills = next
                            }
                            Spacer(Modifier.height(20.dp))
                            FlutterFormText(values, "description", "Description", ::change, maxLines = 6)
                            Spacer(Modifier.height(18.dp))
                            FlutterInfoCard("Summary") {
                                // Enum-like keys are shown through label(), other keys as entered,
                                // and blank values show "-".
                                listOf("title", "city", "job_type", "work_mode", "priority").forEach { key ->
                                    val value = text(values, key).ifBlank { "-" }
                                    val display = if (key in listOf("job_type", "work_mode", "priority")) label(value) else value
                                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                        Text(key.replace('_', ' '), style = MaterialTheme.typography.bodyMedium)
                                        Text(display, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                                    }
                                }
                                // Only positive bounds are shown, so null bounds drop out. For
                                // example, a null minimum with 300000 shows "300000", and 500000
                                // with 800000 shows "500000 - 800000".
                                val salary = listOf(values.optInt("min_ctc", -1), values.optInt("max_ctc", -1)).filter { it > 0 }.joinToString(" - ") { it.toString() }
                                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text("salary", style = MaterialTheme.typography.bodyMedium)
                                    Text(salary.ifBlank { "-" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
                                }
                            }
                        }
                    }
                    // Errors from step checks, employer loading, parsing and saving all share this
                    // single line below the current step.
                    error?.let {
                        Spacer(Modifier.height(14.dp))
                        Text(it, color = colors.error)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (step > 0) {
                // Going back clears any error so a message from the later step does not linger.
                OutlinedButton(onClick = { step--; error = null }, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("Back")
                }
            }
            // On steps 0 to 2 the button runs the step check and advances only if it passes; on
            // step 3 it saves instead.
            Button(
                onClick = {
                    if (step == 3) save() else {
                        error = blocker()
                        if (error == null) step++
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(2f).height(50.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // Shows a spinner in place of the label while saving.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.4.dp)
                else Text(if (step == 3) (if (editing) "Save changes" else "Create vacancy") else "Next", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/**
 * Turns the workspace option list under the given key into value and label pairs, using the
 * fallback when the workspace has none. For example, with no "work_modes" entry it yields onsite,
 * remote and hybrid, each paired with its label.
 */
private fun options(state: AppState, key: String, fallback: List<String>): List<Pair<String, String>> {
    val values = strings(obj(state.workspace, "options").optJSONArray(key))
    return (values.ifEmpty { fallback }).map { it to label(it) }
}
