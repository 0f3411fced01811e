/*
 * Builds the Compose form that adds or edits either a jobseeker or an employer, along with the
 * small field widgets it is made from. The whole form's state is one JSONObject held in a
 * MutableState. Each edit goes through a (key, value) callback that puts the value and assigns the
 * object back to the state. For jobseekers, an Aadhaar lookup runs as a LaunchedEffect keyed on
 * the typed number, and its result card can merge the found details into blank fields. Saving
 * checks the name, builds a typed request body from the page operation's declared fields, and
 * sends it on a coroutine while a busy flag disables the button.
 */
package cloud.norlabex.jobs

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import kotlin.math.round

@Composable
fun FlutterFormText(values:JSONObject, key:String, title:String, change:(String,Any?)->Unit, keyboardType:KeyboardType=KeyboardType.Text, maxLines:Int=1) {
    val value = text(values,key)
    // Single-line fields go to FlutterTextField. Multi-line ones get an OutlinedTextField with
    // minLines equal to maxLines, so a four-line notes box stays four lines tall even when it is
    // empty. Both paths report the new text under the same key.
    if (maxLines == 1) {
        FlutterTextField(value,{change(key,it)},title,keyboardType=keyboardType)
        return
    }
    val color = MaterialTheme.colorScheme
    val body = MaterialTheme.typography.bodyLarge
    val fieldColors = OutlinedTextFieldDefaults.colors(unfocusedContainerColor=color.surfaceContainerLowest,focusedContainerColor=color.surfaceContainerLowest,unfocusedBorderColor=color.outlineVariant)
    OutlinedTextField(value=value,onValueChange={change(key,it)},modifier=Modifier.fillMaxWidth(),textStyle=body,label={Text(title)},maxLines=maxLines,minLines=maxLines,shape=RoundedCornerShape(12.dp),colors=fieldColors)
}

@Composable
fun FlutterFormPicker(title:String, value:String, choices:List<Pair<String,String>>, onPick:(String)->Unit) {
    // Each picker keeps its own open flag across recompositions, and the choice dialog is shown
    // only while this flag is true.
    val open = remember{mutableStateOf(false)}
    val color = MaterialTheme.colorScheme
    Surface({open.value=true},Modifier.fillMaxWidth().height(49.dp),shape=RoundedCornerShape(12.dp),color=color.surfaceContainerLowest,border=BorderStroke(1.dp,color.outlineVariant)) {
        Row(Modifier.padding(horizontal=14.dp),verticalAlignment=Alignment.CenterVertically) {
            // Shows the label of the choice whose id equals value. When nothing matches, because
            // the value is blank or unknown, the title is shown in its place as a placeholder.
            val current = choices.firstOrNull{it.first==value}?.second ?: title
            Text(current,Modifier.weight(1f),color=if(value.isBlank()) color.onSurfaceVariant else color.onSurface,style=MaterialTheme.typography.bodyLarge)
            FlutterIcon("arrow_drop_down",color=color.onSurfaceVariant)
        }
    }
    if (open.value) {
        // A pick closes the dialog before passing the selection on, so the dialog never lingers
        // after a choice; dismissing only closes it.
        ChoiceDialog(title,choices,{open.value=false}) { selected -> open.value=false; onPick(selected) }
    }
}

@Composable
fun FlutterFormChoices(title:String, values:List<Pair<String,String>>, selected:String, change:(String)->Unit) {
    Column {
        Text(title,style=MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalArrangement=Arrangement.spacedBy(8.dp)) {
            // Each chip is selected when its value equals selected, and a tap reports that value.
            // Any toggling is up to the caller.
            values.forEach { (choiceValue, label) -> FlutterCompactChip(label=label,selected=choiceValue==selected) { change(choiceValue) } }
        }
    }
}

@Composable
fun FlutterRecruitmentForm(state:AppState, page:Page, onSaved:(()->Unit)?) {
    // The form kind comes from the operation path: paths under /jobseekers give the candidate form
    // and any other path gives the employer form. A PUT operation means an existing record is
    // being edited.
    val jobseeker = page.op.path.startsWith("/jobseekers")
    val editing = page.op.method == "PUT"
    // Keyed on page, so the values are rebuilt only when a different page is shown, not on every
    // recomposition. Defaults are filled in only where the initial data lacks the key.
    val values = remember(page) {
        val initial = page.initial.copy()
        if (!initial.has("status")) initial.put("status", if (jobseeker) "new" else "prospect")
        if (!jobseeker && !initial.has("default_fee_value")) initial.put("default_fee_value","8.33")
        if (jobseeker) {
            // The form edits experience in years; the API stores it in months.
            initial.put("experience_years", if (!initial.isNull("total_experience_months")) (initial.optDouble("total_experience_months")/12).toString() else "0")
            if (!initial.has("notice_period_days")) initial.put("notice_period_days","0")
        }
        mutableStateOf(initial)
    }
    val busy = remember{mutableStateOf(false)}
    val error = remember{mutableStateOf<String?>(null)}
    val identity = remember{mutableStateOf<JSONObject?>(null)}
    val identityChecking = remember{mutableStateOf(false)}
    val scope = rememberCoroutineScope()
    val color = MaterialTheme.colorScheme
    val context = LocalContext.current
    // put returns the object it was called on, so the chained result is what gets assigned back to
    // the state, and reading values.value then recomposes the form.
    val update:(String,Any?)->Unit = { key, value -> values.value = values.value.copy().put(key,value) }
    // Once a full 12-digit Aadhaar number is entered, look up an existing candidate.
    LaunchedEffect(text(values.value,"aadhaar")) {
        val digits = text(values.value,"aadhaar").filter(Char::isDigit)
        identity.value = null
        // Only jobseeker forms holding exactly twelve digits query the server. Shorter input just
        // leaves the match cleared.
        if (!jobseeker || digits.length != 12) return@LaunchedEffect
        identityChecking.value = true
        try { identity.value = obj(state.api.request("POST","/candidates/lookup",JSONObject().put("aadhaar",digits)),"data") }
        catch (err: CancellationException){throw err} catch(err: Exception){ error.value = err.message } finally { identityChecking.value = false }
    }
    Box(Modifier.fillMaxSize(), contentAlignment=Alignment.TopCenter) {
        // The Box centres this column, and the column is capped at 720dp so the form stays
        // readable on wide screens.
        Column(Modifier.widthIn(max=720.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(start=16.dp, top=16.dp, end=16.dp, bottom=32.dp)) {
            if (jobseeker) {
                // Non-digits are dropped and at most twelve digits are kept, so a pasted number
                // with spaces or extra digits still fits the twelve-digit check in the lookup.
                FlutterFormText(values.value,"aadhaar","Aadhaar number",{k,v->update(k,v.toString().filter(Char::isDigit).take(12))},KeyboardType.Number)
                Spacer(Modifier.height(4.dp))
                Text(if(editing)"This candidate has no Aadhaar on file yet." else "Twelve digits. We store only the last four.",style=MaterialTheme.typography.bodySmall)
                if (identityChecking.value) { Spacer(Modifier.height(8.dp)); LinearProgressIndicator(Modifier.fillMaxWidth()) }
                // The match card appears only when the lookup result carries an identity object.
                identity.value?.takeIf{it.optJSONObject("identity") != null}?.let { match -> Spacer(Modifier.height(10.dp)); OutlinedCard(Modifier.fillMaxWidth()) { identityCard(match,state,values) } }
                Spacer(Modifier.height(16.dp));Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){Box(Modifier.weight(1f)){FlutterFormText(values.value,"first_name","First name",update)};Box(Modifier.weight(1f)){FlutterFormText(values.value,"last_name","Last name",update)}}
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"mobile","Mobile",update,KeyboardType.Phone)
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"email","Email",update,KeyboardType.Email)
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"city","City",update)
                Spacer(Modifier.height(18.dp))
                // Tapping the chip that is already selected stores null, which clears the gender.
                FlutterFormChoices("Gender",listOf("male" to label("male"),"female" to label("female"),"other" to label("other")),text(values.value,"gender")){ selected -> update("gender", if(selected==text(values.value,"gender")) null else selected) }
                Spacer(Modifier.height(12.dp))
                // The picker always opens on 1995 with today's month and day, whatever date is
                // stored. Its month is zero-based, hence the +1: 5 March 1990 is stored as
                // "1990-03-05", and Locale.US keeps the digits ASCII.
                Surface({val now=Calendar.getInstance();DatePickerDialog(context,{_,year,month,day->update("date_of_birth",String.format(Locale.US,"%04d-%02d-%02d",year,month+1,day))},1995,now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH)).show()},Modifier.fillMaxWidth(),shape=RoundedCornerShape(16.dp),color=color.surfaceContainerLowest,border=BorderStroke(1.dp,color.outlineVariant.copy(alpha=.5f))) {
                    Row(Modifier.padding(16.dp,16.dp),verticalAlignment=Alignment.CenterVertically) {
                        FlutterIcon("cake_outlined")
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) { Text("Date of birth"); Text(text(values.value,"date_of_birth","Not set"),style=MaterialTheme.typography.bodyMedium) }
                        FlutterIcon("edit_calendar_outlined")
                    }
                }
                Spacer(Modifier.height(20.dp)); Text("Current role",style=MaterialTheme.typography.labelLarge); Spacer(Modifier.height(8.dp))
                val designation = text(values.value,"current_designation")
                // Designation is stored by its display name, since each pair maps name to name.
                // The other pickers store the id converted with toLongOrNull, so an id that isn't
                // numeric becomes null.
                FlutterFormPicker("Designation",designation,master(state,"designation").map{it.second to it.second}){update("current_designation",it)}
                Spacer(Modifier.height(4.dp)); FlutterFormText(values.value,"current_employer","Employer",update)
                Spacer(Modifier.height(12.dp));Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){Box(Modifier.weight(1f)){FlutterFormText(values.value,"experience_years","Experience (yrs)",update,KeyboardType.Decimal)};Box(Modifier.weight(1f)){FlutterFormText(values.value,"notice_period_days","Notice (days)",update,KeyboardType.Number)}}
                Spacer(Modifier.height(12.dp));Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){Box(Modifier.weight(1f)){FlutterFormText(values.value,"current_ctc","Current CTC",update,KeyboardType.Number)};Box(Modifier.weight(1f)){FlutterFormText(values.value,"expected_ctc","Expected CTC",update,KeyboardType.Number)}}
                Spacer(Modifier.height(16.dp)); FlutterFormPicker("Highest qualification",text(values.value,"highest_qualification_id"),master(state,"qualification")){update("highest_qualification_id",it.toLongOrNull())}
                Spacer(Modifier.height(12.dp)); FlutterFormPicker("Where they came from",text(values.value,"source_id"),master(state,"source")){update("source_id",it.toLongOrNull())}
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"referred_by","Reference",update)
                // Skills are kept as a JSONArray of id strings, read back into a set so that each
                // chip can test membership.
                Spacer(Modifier.height(20.dp)); val selectedSkills = strings(values.value.optJSONArray("skill_ids")).toSet(); FlutterSkillPicker(state,selectedSkills){update("skill_ids",JSONArray(it.toList()))}
                Spacer(Modifier.height(16.dp)); FlutterFormText(values.value,"summary","Notes",update,maxLines=4)
            } else {
                FlutterFormText(values.value,"name","Company name",update)
                Spacer(Modifier.height(12.dp)); FlutterFormPicker("Industry",text(values.value,"industry_id"),master(state,"industry")){update("industry_id",it.toLongOrNull())}
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"city","City",update)
                Spacer(Modifier.height(12.dp)); Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){Box(Modifier.weight(1f)){FlutterFormText(values.value,"phone","Phone",update,KeyboardType.Phone)};Box(Modifier.width(120.dp)){FlutterFormText(values.value,"default_fee_value","Fee (%)",update,KeyboardType.Decimal)}}
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"email","Email",update,KeyboardType.Email)
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"gstin","GSTIN",update)
                Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"requirements","What they usually hire for",update,maxLines=3)
                // The contact fields appear only when adding. On save they are sent as one nested
                // contact object, not as flat fields.
                if (!editing) { Spacer(Modifier.height(20.dp)); Text("First contact",style=MaterialTheme.typography.labelLarge); Text("An employer with nobody to call is one nobody calls.",style=MaterialTheme.typography.bodySmall); Spacer(Modifier.height(10.dp)); FlutterFormText(values.value,"contact_name","Contact name",update); Spacer(Modifier.height(12.dp)); FlutterFormText(values.value,"contact_mobile","Contact mobile",update,KeyboardType.Phone) }
            }
            error.value?.let{Spacer(Modifier.height(12.dp));Text(it,color=color.error)}
            Spacer(Modifier.height(20.dp))
            // The button is disabled and shows a spinner while a save is running, which together
            // with the busy check in save blocks double submits.
            Button(onClick={save(jobseeker,scope,busy,values,error,page,editing,state,onSaved)},Modifier.fillMaxWidth().height(48.dp),enabled=!busy.value,shape=RoundedCornerShape(12.dp)) { if(busy.value)CircularProgressIndicator(Modifier.size(20.dp),strokeWidth=2.4.dp) else Text(if(editing)"Save changes" else if(jobseeker)"Add candidate" else "Add employer",style=MaterialTheme.typography.bodyLarge.copy(fontWeight=FontWeight.SemiBold)) }
        }
    }
}

@Composable
fun FlutterSkillPicker(state:AppState, selected:Set<String>, change:(Set<String>)->Unit) {
    Text("Skills",style=MaterialTheme.typography.labelLarge); Spacer(Modifier.height(8.dp))
    FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalArrangement=Arrangement.spacedBy(4.dp)) {
        // A tap removes the id if it is present and adds it otherwise. Because the selection is a
        // set, an id can never be stored twice.
        rows(obj(state.workspace,"masters"),"skill").forEach { skill -> val id=text(skill,"id");val name=text(skill,"name");FlutterCompactChip(name,selected.contains(id)){change(if(selected.contains(id))selected-id else selected+id)} }
    }
}

/** A small chip that shows whether its choice is taken; a tap hands over to [onClick]. */
@Composable
fun FlutterCompactChip(label:String, selected:Boolean, onClick:()->Unit) {
    FilterChip(selected,onClick,{Text(label,maxLines=1)},Modifier.height(32.dp),shape=RoundedCornerShape(10.dp))
}

/**
 * The person an Aadhaar lookup found: their name and contact, a button that copies their details
 * into the form's blank fields and, when they are a candidate here already, one that opens them.
 */
@Composable
fun identityCard(match:JSONObject, state:AppState, values:MutableState<JSONObject>) {
    val identity = match.obj("identity")
    val existing = match.obj("jobseeker")
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Text(identity.displayName(),style=MaterialTheme.typography.titleSmall)
        // Mobile, email and city are joined with " - ", skipping the blank ones, so a match with
        // only a mobile number shows just that number.
        Text(listOf(text(identity,"mobile"),text(identity,"email"),text(identity,"city")).filter(String::isNotBlank).joinToString(" - "),style=MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
            // Every identity key is copied into the form only where the form's value is blank, so
            // anything already typed wins. The merged object is assigned back to the state so the
            // fields refresh.
            TextButton({values.value=values.value.copy().also{form->identity.keysList().filter{text(form,it).isBlank()}.forEach{form.put(it,identity.opt(it))}}}) { Text("Use these details") }
            // The open button appears only when the lookup also returned a jobseeker with an id.
            if (existing.has("id")) TextButton({state.open("GET","/jobseekers/{id}",mapOf("id" to text(existing,"id")))}) { Text("Open candidate") }
        }
    }
}

/**
 * Turns a named master list from the workspace into (id, name) pairs, which is the shape the
 * pickers and chip rows take.
 */
private fun master(state:AppState, name:String)=rows(obj(state.workspace,"masters"),name).map{text(it,"id") to text(it,"name")}

/**
 * The checks run synchronously on the tap, and only the request itself runs in the coroutine.
 */
private fun save(jobseeker:Boolean,scope:CoroutineScope,busy:MutableState<Boolean>,values:MutableState<JSONObject>,error:MutableState<String?>,page:Page,editing:Boolean,state:AppState,onSaved:(()->Unit)?) {
    // A second tap while a save is running is ignored.
    if (busy.value) return
    val nameKey = if(jobseeker)"first_name"else "name"
    // A blank first name for candidates, or a blank name for employers, sets the error and returns
    // before any request is made.
    if (text(values.value,nameKey).isBlank()) { error.value = if(jobseeker)"Enter the candidate's first name." else "The employer needs a name."; return }
    busy.value=true;error.value=null
    scope.launch {
        try {
            // Only declared top-level fields are sent, and keys containing a dot are skipped.
            // Missing or blank values are left out. Integer and number fields are parsed, and the
            // raw value is sent if parsing fails: for example, "8.33" for a number field becomes
            // 8.33, while "abc" stays "abc".
            val body=JSONObject();page.op.fields.filterNot{it.key.contains('.')}.forEach { field -> if(values.value.has(field.key)&&!text(values.value,field.key).isBlank()){ val value=values.value.opt(field.key); body.put(field.key,if(field.type=="integer")value.toString().toLongOrNull()?:value else if(field.type=="number")value.toString().toDoubleOrNull()?:value else value) } }
            // Experience is converted back to whole months after the field loop, so it overrides
            // any value the loop sent: "2.4" years gives 28.8, which rounds to 29, and unparsable
            // text gives 0. A new employer gets the contact object only when a contact name was
            // entered.
            if(jobseeker)body.put("total_experience_months",round((text(values.value,"experience_years").toDoubleOrNull()?:0.0)*12).toInt()) else if(!editing&&!text(values.value,"contact_name").isBlank())body.put("contact",JSONObject().put("name",text(values.value,"contact_name")).put("mobile",text(values.value,"contact_mobile")))
            // The request path is resolved from the page arguments. The caller's onSaved takes
            // priority, and without one the response goes to state.saved.
            val response=state.api.request(page.op.method,page.op.resolved(page.args),body);if(onSaved!=null)onSaved()else state.saved(response)
        } catch(err: CancellationException){throw err} catch(err: Exception){error.value=err.message} finally{busy.value=false}
    }
}
