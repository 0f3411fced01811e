/*
 * Renders a generic create, edit or delete form from an operation's field descriptors, except that
 * POST and PUT on the jobs, employers and jobseekers paths go to their own forms. NativeForm seeds
 * a JSON model from the page's initial record, shows one NativeField per top-level field, and
 * hands the model, uploads and error state to formFooter. Once a result is set, the result views
 * replace the inputs. NativeField chooses a widget by type and key, and recurses into nested
 * objects and arrays through dotted keys in the same schema list. Every edit goes back up through
 * onChange as a new value. Relation fields that have no local choices open RemotePicker, which
 * pages through a GET listing filtered by a search query.
 */
package cloud.norlabex.jobs

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a foreign-key field name to the list path that RemotePicker queries. It is consulted only
 * when the field has no local choices, and it is matched on the last key segment.
 */
private val relationPaths = mapOf(
    "employer_id" to "/employers",
    "job_id" to "/jobs",
    "proposed_job_id" to "/jobs",
    "jobseeker_id" to "/jobseekers",
    "proposed_jobseeker_id" to "/jobseekers",
    "application_id" to "/applications",
    "placement_id" to "/placements",
    "invoice_id" to "/invoices",
    "role_id" to "/roles",
    "owner_user_id" to "/users",
    "assigned_to" to "/users",
    "user_id" to "/users",
)

@Composable
fun NativeForm(state: AppState, page: Page, onComplete: (() -> Unit)? = null) {
    // matches() needs the whole path to fit, so "/jobs" and "/jobs/{job}" go to the job form,
    // while a longer path such as "/jobs/{job}/notes" stays on the generic form.
    if (page.op.method in listOf("POST", "PUT") && page.op.path.matches(Regex("/jobs(/\\{\\w+\\})?"))) {
        FlutterJobForm(state, page)
        return
    }
    // Employers and jobseekers have their own create/edit form.
    if (page.op.method in listOf("POST", "PUT") && page.op.path.matches(Regex("/(employers|jobseekers)(/\\{\\w+\\})?"))) {
        FlutterRecruitmentForm(state, page, onComplete)
        return
    }
    val scope = rememberCoroutineScope()
    val fields = page.op.fields
    // Keyed on page, so a new page reseeds the model. A missing "x_id" value falls back to the id
    // of a nested "x" object. For example, initial {"employer":{"id":7}} seeds employer_id with 7.
    val model = remember(page) { mutableStateOf(JSONObject().also { json ->
        fields.filter { "." !in it.key }.forEach { field ->
            val initial = page.initial.opt(field.key)
                ?: if (field.key.endsWith("_id")) page.initial.optJSONObject(field.key.removeSuffix("_id"))?.opt("id") else null
            if (initial != null) json.put(field.key, initial)
        }
        // Whenever the operation asks for a device name, it is filled in with a fixed label rather
        // than left to the user.
        if (fields.any { it.key == "device_name" }) json.put("device_name", "onjobs Kotlin")
        // The application page argument is parsed as a number before it is stored, so a numeric
        // argument reaches the request as a number.
        if (page.args.containsKey("application") && fields.any { it.key == "application_id" }) json.put("application_id", page.args["application"]?.toLongOrNull())
    }) }
    // These states are remembered without a key, unlike the model, so they are not reset by the
    // page change that reseeds the model.
    val uploads = remember { mutableStateOf<Map<String, Upload>>(emptyMap()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(JSONObject()) }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // After a result exists, the inputs and footer are no longer composed, and only the
            // result header, body and actions are shown.
            result.value?.let { created ->
                item { resultHeader(created) }
                item { resultBody(created, state) }
                item { resultActions(state, created, onComplete) }
            } ?: run {
                if (page.op.method == "DELETE") item {
                    ListItem(
                        headlineContent = { Text("This cannot be undone.") },
                        supportingContent = { Text("Review the record before confirming.") },
                    )
                }
                // Dotted keys are left out because they are drawn inside their parent field by
                // NativeField.
                val inputFields = fields.filter { "." !in it.key }
                // Each item is keyed by the field key, so every field keeps its own remembered
                // state across recompositions.
                items(inputFields.size, key = { inputFields[it].key }) { index ->
                    formField(inputFields, state, fields, model, uploads, fieldErrors, index)
                }
                // The notice appears only when the operation declares no fields at all. A DELETE
                // has its own warning instead.
                if (fields.isEmpty() && page.op.method != "DELETE") item { emptyFormNotice(page) }
                item { formFooter(scope, inputFields, model, state, page, onComplete, busy, error, fieldErrors, uploads, result) }
            }
        }
    }
}

/** One input for a field descriptor, including nested object and array fields. */
@Composable
fun NativeField(state: AppState, field: Field, schema: List<Field>, value: Any?, onChange: (Any?) -> Unit, upload: Upload? = null, pickUpload: ((Upload) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the last segment of the key drives the label, the keyboard and the widget choice, so
    // "contacts.*.phone" behaves like "phone".
    val key = field.key.substringAfterLast('.')
    val label = label(key) + if (field.required) " *" else ""
    // Both null and JSONObject.NULL show as an empty string.
    val text = value?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
    // This holds every descendant key, not only direct children. The object and array branches
    // narrow it by counting dots.
    val childFields = schema.filter { it.key.startsWith(field.key + ".") }
    val picking = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reference rows come from the workspace masters under the type that masterType gives, each as
    // an id and name pair.
    val options = rows(obj(state.workspace, "masters"), masterType(key)).map { text(it, "id") to text(it, "name") }
    // The field's own options win, and the masters list is used only when the field declares no
    // options.
    val choices = field.options.map { it to label(it) }.ifEmpty { options }
    val kind = when {
        field.type in listOf("integer", "number") -> KeyboardType.Decimal
        field.type == "email" -> KeyboardType.Email
        key in listOf("phone", "mobile", "whatsapp") -> KeyboardType.Phone
        else -> KeyboardType.Text
    }
    when {
        key == "call_status" -> Column {
            Text("How did it go?", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            FlutterCallStatusChips(text, onSelected = { onChange(it) })
        }
        field.type == "file" -> {
            val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri == null) return@rememberLauncherForActivityResult
                scope.launch {
                    uploadSelectedFile(context, uri, field, onChange, pickUpload, error)
                }
            }
            OutlinedButton(
                { picker.launch(arrayOf(if (key in listOf("photo", "logo")) "image/*" else if (key == "recording") "audio/*" else "*/*")) },
                Modifier.fillMaxWidth(),
            ) { Text(upload?.name ?: "Choose $label") }
        }
        field.type == "boolean" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, Modifier.weight(1f).padding(top = 12.dp))
            // A stored "1" also counts as on, but a toggle always sends back a Boolean.
            Switch(checked = value == true || text == "1", onCheckedChange = onChange)
        }
        field.type == "array" -> {
            // Any value that is not a JSONArray is edited as an empty array.
            val items = value as? JSONArray ?: JSONArray()
            val itemPrefix = field.key + ".*"
            val itemFields = childFields.filter { it.key.startsWith("$itemPrefix.") }
            // With no item schema the array is edited as lines, shown as typed. The lines handed on
            // are trimmed and blanks dropped, so "a\n\n b" becomes ["a", "b"].
            val lines = remember { mutableStateOf(strings(items).joinToString("\n")) }
            if (itemFields.isEmpty()) OutlinedTextField(
                value = lines.value,
                onValueChange = { lines.value = it; onChange(JSONArray(it.lines().map(String::trim).filter(String::isNotBlank))) },
                label = { Text(label) },
                supportingText = { Text("One value per line") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            ) else {
                Text(label, style = MaterialTheme.typography.titleMedium)
                for (index in 0 until items.length()) {
                    // An item that is not an object is shown as an empty row.
                    val row = items.optJSONObject(index) ?: JSONObject()
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                            // Only direct item fields are drawn here. For prefix "contacts.*",
                            // "contacts.*.phone" leaves "phone" with no dots, while
                            // "contacts.*.address.city" is drawn by the nested "address" field.
                            itemFields.filter { it.key.removePrefix("$itemPrefix.").count { c -> c == '.' } == 0 }.forEach { nested ->
                                NativeField(state, nested, schema, row.opt(nested.key.substringAfterLast('.')), {
                                    // The array is rebuilt from its JSON text, so the edit
                                    // produces a new value instead of changing the one being
                                    // shown.
                                    val copy = JSONArray(items.toString())
                                    copy.put(index, copy(row).put(nested.key.substringAfterLast('.'), it))
                                    onChange(copy)
                                })
                            }
                            TextButton({
                                val copy = JSONArray()
                                // Removal rebuilds the array without the row at index, which
                                // shifts the rows after it down by one.
                                for (position in 0 until items.length()) if (position != index) copy.put(items.opt(position))
                                onChange(copy)
                            }) { Text("Remove") }
                        }
                    }
                }
                // Adding appends an empty object that the item fields then fill.
                OutlinedButton({ onChange(JSONArray(items.toString()).put(JSONObject())) }) { Text("Add") }
            }
        }
        childFields.isNotEmpty() -> {
            val child = value as? JSONObject ?: JSONObject()
            Text(label, style = MaterialTheme.typography.titleMedium)
            // For a field "address", a child "address.city" leaves "city" with no dots and is
            // drawn, while "address.geo.lat" is left to the nested "geo" field.
            childFields.filter { it.key.removePrefix("${field.key}.").count { c -> c == '.' } == 0 }.forEach { nested ->
                NativeField(state, nested, schema, child.opt(nested.key.substringAfterLast('.')), {
                    onChange(copy(child).put(nested.key.substringAfterLast('.'), it))
                })
            }
        }
        choices.isNotEmpty() || relationPaths.containsKey(key) -> {
            // The button shows the matching choice's label, or "Choose …" when empty. When the
            // value matches no local choice, as with an id picked remotely, it shows "…:
            // selected".
            val selected = choices.firstOrNull { it.first == text }?.second
                ?: text.takeIf { it.isBlank() }?.let { "Choose $label" } ?: "$label: selected"
            OutlinedButton({ picking.value = true }, Modifier.fillMaxWidth()) { Text(selected) }
            if (picking.value) {
                // The prepended "Clear" entry sends the empty string, because "".toLongOrNull() is
                // null.
                if (choices.isNotEmpty()) ChoiceDialog(label, listOf("" to "Clear") + choices,
                    { picking.value = false },
                    {
                        // Numeric ids are sent as numbers, so "12" becomes 12L, while other choice
                        // keys stay strings.
                        onChange(it.toLongOrNull() ?: it)
                        picking.value = false
                    },
                ) else RemotePicker(state, relationPaths.getValue(key), label,
                    { picking.value = false },
                    {
                        onChange(it.toLongOrNull() ?: it)
                        picking.value = false
                    },
                )
            }
        }
        field.type == "date" -> OutlinedButton(
            {
                // The date dialog opens on today's date, not on the stored value.
                val calendar = Calendar.getInstance()
                DatePickerDialog(context, { _, year, month, day ->
                    val selected = "%04d-%02d-%02d".format(year, month + 1, day)
                    // Keys ending in "_at", and "scheduled_for", also ask for a time, starting at
                    // 10:00 on a 12-hour dial. They send an offset date-time in the device's zone
                    // instead of a plain date.
                    if (key.endsWith("_at") || key == "scheduled_for") TimePickerDialog(context, { _, hour, minute ->
                        onChange(LocalDateTime.of(year, month + 1, day, hour, minute).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
                    }, 10, 0, false).show() else onChange(selected)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            },
            Modifier.fillMaxWidth(),
        ) { Text(if (text.isBlank()) "Choose $label" else "$label: $text") }
        // Long-text keys get a multi-line field. Number conversion keeps the raw text when it
        // fails, so partial input such as "-" is not lost.
        key in listOf("notes", "body", "about", "summary", "text", "description", "requirements") -> OutlinedTextField(
            value = text,
            onValueChange = {
                onChange(if (field.type == "integer") it.toLongOrNull() ?: it else if (field.type == "number") it.toDoubleOrNull() ?: it else it)
            },
            label = { Text(label) },
            visualTransformation = if (field.type == "secret") PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = kind),
            minLines = if (key in listOf("notes", "body", "about", "summary", "text", "description", "requirements")) 3 else 1,
            modifier = Modifier.fillMaxWidth(),
        )
        else -> FlutterTextField(
            text,
            {
                // Integer text becomes a Long and number text a Double, and unparsable text is
                // passed on unchanged.
                onChange(if (field.type == "integer") it.toLongOrNull() ?: it else if (field.type == "number") it.toDoubleOrNull() ?: it else it)
            },
            label,
            kind,
            field.type == "secret",
        )
    }
    // An upload failure is shown under whichever widget was drawn.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Searches an API-supplied reference list. */
@Composable
fun RemotePicker(state: AppState, path: String, title: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // search holds the typed text, and query holds the last submitted text. Only query and page
    // trigger loads.
    val search = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val page = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableIntStateOf(1) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // The load restarts whenever page or query changes, and a load still running for the old
    // values is cancelled.
    LaunchedEffect(page.intValue, query.value) {
        loading.value = true
        try {
            val response = state.api.request("GET", path, query = mapOf("q" to query.value, "page" to page.intValue.toString()))
            // Page 1 replaces the list, and later pages append to it.
            rows.value = if (page.intValue == 1) rows(response, "data") else rows.value + rows(response, "data")
            // A missing last_page counts as 1, which hides "Load more".
            lastPage.intValue = obj(response, "meta").optInt("last_page", 1)
            error.value = null
        } catch (exception: Exception) {
            error.value = exception.message
        } finally {
            loading.value = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(search.value, { search.value = it }, label = { Text("Search") }, modifier = Modifier.fillMaxWidth())
                // Submitting resets to the first page. If neither the page nor the query actually
                // changes, no new load runs.
                TextButton({ page.intValue = 1; query.value = search.value }) { Text("Search") }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(Modifier.heightIn(max = 350.dp)) {
                    item {
                        // Picking this row sends an empty id, which the caller stores as a cleared
                        // value.
                        ListItem(headlineContent = { Text("Clear selection") }, modifier = Modifier.clickable { onPick("") })
                    }
                    items(rows.value.size) { index ->
                        val row = rows.value[index]
                        ListItem(
                            headlineContent = { Text(text(row, "name", text(row, "title", text(row, "email", "Untitled")))) },
                            modifier = Modifier.clickable { onPick(text(row, "id")) },
                            supportingContent = { Text("ID ${text(row, "id")}") },
                        )
                    }
                    // The button is shown only while pages remain, and it is disabled during a
                    // load so the same page is not requested twice.
                    if (page.intValue < lastPage.intValue) item {
                        TextButton(
                            {
                                page.intValue += 1
                            },
                            enabled = !loading.value,
                        ) { Text("Load more") }
                    }
                }
            }
        },
    )
}

/**
 * Some keys share one master type, so "highest_qualification_id" reads "qualification". Any other
 * key just drops "_id", so "industry_id" reads "industry".
 */
private fun masterType(key: String) = mapOf(
    "highest_qualification_id" to "qualification", "qualification_id" to "qualification",
    "skill_id" to "skill", "industry_id" to "industry", "source_id" to "source",
    "rejection_reason_id" to "rejection_reason",
)[key] ?: key.removeSuffix("_id")

/** The outcomes a call is logged with, one chip each; the chip matching [selected] is on. */
@Composable
fun FlutterCallStatusChips(selected: String, onSelected: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip passes its raw status key to onSelected, and the label is only for display.
        callStatuses.forEach { status -> FilterChip(status == selected, { onSelected(status) }, { Text(label(status)) }) }
    }
}

/**
 * This order is the order the chips appear in.
 */
private val callStatuses = listOf("interested", "callback", "not_interested", "no_answer", "busy", "switched_off", "wrong_number")
