package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Advances to the next page; disabled while a load is in progress.
@Composable
internal fun LazyItemScope.PageNextButton(page: MutableIntState, busy: MutableState<Boolean>) {
    // Remembered without keys, so it keeps the first page holder it captured; callers must pass
    // the same holder.
    val advancePage = remember { { page.intValue += 1 } }
    TextButton(onClick = advancePage, enabled = !busy.value) { Text("Next page") }
}
