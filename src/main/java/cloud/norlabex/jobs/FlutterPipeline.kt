/*
 * Shows a pipeline board of applications, grouped into stages. FlutterPipeline fetches the board
 * JSON from the API, draws one scrollable tab per stage and lists the selected stage's
 * applications. Stage names come from the workspace "stages" option, or from a fixed list when
 * that option yields no names. The board is fetched again whenever the refresh counter or
 * state.revision changes. Tab labels read the same board state to show per-stage counts, and
 * tapping a row asks AppState to open that application.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun FlutterPipeline(state: AppState) {
  val board = remember { mutableStateOf<JSONObject?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  val selected = remember { mutableIntStateOf(0) }
  // Only a trigger: incrementing it changes the LaunchedEffect key and forces a reload.
  val refresh = remember { mutableIntStateOf(0) }
  val stages = obj(state.workspace, "options").optJSONArray("stages").strings().ifEmpty {
    listOf("sourced", "shortlisted", "submitted", "interview", "selected", "offered", "joined", "rejected", "dropped")
  }
  val scheme = MaterialTheme.colorScheme
  // Clearing both values first makes the screen fall back to the spinner for the length of each
  // reload.
  LaunchedEffect(refresh.intValue, state.revision) {
    error.value = null
    board.value = null
    // CancellationException is rethrown so that cancelling the effect on a key change is not shown
    // as an error.
    try { board.value = obj(state.api.request("GET", "/applications/board"), "data") }
    catch (cause: CancellationException) { throw cause }
    catch (cause: Exception) { error.value = cause.message ?: "Please try again" }
  }
  // The error view wins over the board, and the spinner shows while both values are null; its
  // retry bumps refresh to fetch again.
  error.value?.let { FlutterErrorState(it) { refresh.intValue += 1 } }
    ?: board.value?.let { value ->
      Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScrollableTabRow(
          selected.intValue,
          containerColor = scheme.surfaceContainerLowest,
          contentColor = scheme.primary,
          edgePadding = 0.dp,
        ) {
          stages.forEachIndexed { index, item ->
            Tab(
              selected.intValue == index,
              { selected.intValue = index },
              text = { FlutterPipelineTabLabel(item, scheme, board) },
            )
          }
        }
        // The selected index picks the stage whose applications fill the list below the tabs.
        val stage = stages[selected.intValue]
        val rows = rows(value, stage)
        // The empty message uses the stage's label in lowercase after the word "Nothing".
        if (rows.isEmpty()) FlutterEmptyState("Nothing ${label(stage).lowercase()}", "Add candidates from a vacancy to start the pipeline.", "inbox_outlined")
        else LazyColumn(
          contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 24.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.fillMaxSize(),
        ) {
          // Rows are keyed by their "id" text, and Compose's lazy lists reject duplicate keys, so
          // ids must be unique within a stage.
          items(rows, key = { it.text("id") }) { FlutterPipelineRow(it, scheme, state) }
        }
      }
    } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** A stage tab: the stage's name and how many applications the board holds in it. */
@Composable
fun FlutterPipelineTabLabel(stage: String, scheme: ColorScheme, board: MutableState<JSONObject?>) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(label(stage), maxLines = 1)
    Surface(shape = RoundedCornerShape(10.dp), color = (StageColors[stage] ?: scheme.outline).copy(alpha = 0.15f)) {
      // With no board loaded, the count is taken against an empty JSONObject.
      Text(rows(board.value ?: JSONObject(), stage).size.toString(), Modifier.padding(horizontal = 7.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall)
    }
  }
}

/** One application on the board: candidate, vacancy and client; a tap opens the application. */
@Composable
fun FlutterPipelineRow(row: JSONObject, scheme: ColorScheme, state: AppState) {
  // The path keeps its {id} placeholder, and the row's id goes in the accompanying map.
  Surface(
    onClick = { state.open("GET", "/applications/{id}", mapOf("id" to row.text("id"))) },
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    color = scheme.surfaceContainerLowest,
    border = BorderStroke(1.dp, scheme.outlineVariant.copy(alpha = 0.5f)),
  ) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      FlutterIcon("person_outline", color = scheme.primary)
      Column(Modifier.weight(1f)) {
        // row.displayName() is given as the second argument, alongside the "candidate_name" key.
        Text(row.text("candidate_name", row.displayName()), style = MaterialTheme.typography.titleSmall)
        // Blank parts are dropped before joining, so a job title "Engineer" with an empty client
        // name shows just "Engineer", with no trailing " - ".
        Text(listOf(row.text("job_title"), row.text("client_name")).filter(String::isNotBlank).joinToString(" - "), style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
      }
      FlutterIcon("chevron_right", color = scheme.onSurfaceVariant)
    }
  }
}
