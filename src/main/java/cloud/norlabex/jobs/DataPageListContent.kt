/*
 * Adapts page-listing state into a function object that a lazy list can call with its
 * LazyListScope. Each invoke forwards every held value, unchanged and in constructor order, plus
 * the received scope to dataPageContent, which builds the list.
 */
package cloud.norlabex.jobs

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class DataPageListContent(
    private val operations: List<Operation>,
    private val pageTitles: Boolean,
    private val appState: AppState,
    private val selected: MutableState<JSONObject?>,
    private val context: Context,
    private val page: Page,
    private val draft: MutableState<JSONObject>,
    private val detail: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val lastPage: MutableIntState,
    private val query: MutableState<String>,
    private val filter: MutableState<String>,
    private val result: MutableState<Any?>,
    private val count: MutableIntState,
    private val scope: CoroutineScope,
    private val offset: MutableIntState,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        // The mutable states are handed over as holders rather than their current values, so
        // dataPageContent can both read and write them.
        dataPageContent(operations, pageTitles, appState, selected, context, page, draft, detail, loading, pageIndex, lastPage, query, filter, result, count, scope, offset, list)
    }
}
