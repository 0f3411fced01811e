package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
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
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun FlutterPipeline(state: AppState) {
  val board = remember { mutableStateOf<JSONObject?>(null) }
  val error = remember { mutableStateOf<String?>(null) }
  val selected = remember { mutableIntStateOf(0) }
  val refresh = remember { mutableIntStateOf(0) }
  // Falls back to the nine default stages when the workspace lists none.
  val stages = obj(state.workspace, "options").optJSONArray("stages").strings().ifEmpty {
    listOf("sourced", "shortlisted", "submitted", "interview", "selected", "offered", "joined", "rejected", "dropped")
  }
  val scheme = MaterialTheme.colorScheme
  // Reruns when the retry counter or state.revision changes. Clearing both values first shows the
  // spinner instead of the previous board while the request is in flight.
  LaunchedEffect(refresh.intValue, state.revision) {
    error.value = null
    board.value = null
    // CancellationException is rethrown so that a key change or leaving the screen cancels the
    // load quietly instead of showing it as an error.
    try { board.value = obj(state.api.request("GET", "/applications/board"), "data") }
    catch (cause: CancellationException) { throw cause }
    catch (cause: Exception) { error.value = cause.message }
  }
  // An error takes precedence over the board, and a null board means the load is still running.
  // Retrying bumps refresh, which restarts the effect.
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
        val stage = stages[selected.intValue]
        val rows = rows(value, stage)
        if (rows.isEmpty()) FlutterEmptyState("Nothing ${label(stage).lowercase()}", "Add candidates from a vacancy to start the pipeline.", "inbox_outlined")
        else LazyColumn(
          contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 24.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.fillMaxSize(),
        ) {
          // Row ids must be unique within a stage, because LazyColumn rejects duplicate keys.
          items(rows, key = { it.text("id") }) { FlutterPipelineRow(it, scheme, state) }
        }
      }
    } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
