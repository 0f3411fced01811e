package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.RecordItem(state: AppState, row: JSONObject) {
    Record(state, row)
}
