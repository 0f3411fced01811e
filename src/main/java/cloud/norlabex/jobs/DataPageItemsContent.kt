/*
 * Draws each JSON object of a lazy list as a full-width card. A click passes the page, the object
 * and the detail holder to state.loadDataPageDetail, and the card body receives the object along
 * with the selection holder.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

class DataPageItemsContent(
    private val items: List<Any>,
    private val state: AppState,
    private val page: Page,
    private val detail: MutableState<JSONObject?>,
    private val selected: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The cast is unchecked, so an item that is not a JSONObject throws when its row composes.
        val obj = items[i] as JSONObject
        OutlinedCard(
            onClick = remember(state, page, obj) { { state.loadDataPageDetail(page, obj, detail) } },
            modifier = Modifier.fillMaxWidth(),
            content = { DataPageCardContent(obj, selected) },
        )
    }
}
