/*
 * Renders a single lazy-list item through Record with the shared state; data must be a JSONObject,
 * or the cast throws.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class DataPageRecordItem(
    private val state: AppState,
    private val data: Any,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Record(state, data as JSONObject)
    }
}
