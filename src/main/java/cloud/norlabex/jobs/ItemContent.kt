package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier

class ItemContent(
    private val items: List<Field>,
    private val appState: AppState,
    private val fields: List<Field>,
    private val draftState: MutableState<JSONObject>

) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val field = items[index]
        // Reading draftState.value here makes this item recompose when the draft changes.
        val draft = draftState.value
        val value = draft.opt(field.key)

        // Keyed on field so the handler survives recomposition; it writes through draftState,
        // never a captured draft.
        val onFieldChange = remember(field) { FieldDraftUpdate(field, draftState) }
        NativeField(appState, field, fields, value, onFieldChange)
    }
}

/*
 * Renders one operation from an indexed list as a full-width text button showing the operation's
 * title. A click first clears the selection. A GET on a .jpg path is downloaded inside state.work
 * and the file is opened locally. Any other operation is opened with its arguments and a body of
 * {"data": {}}.
 */
@Composable
fun LazyItemScope.RowOperationItem(
    items: List<Pair<Operation, Map<String, String>>>,
    index: Int,
    state: AppState,
    context: Context,
    row: JSONObject,
    selected: MutableState<JSONObject?>,
) {
    val (operation, args) = items[index]
    TextButton(
        onClick = {
            val body = JSONObject()
            body.put("data", JSONObject())
            selected.value = null
            if (operation.method.uppercase() == "GET" && operation.path.endsWith(".jpg")) {
                state.work {
                    Files.open(context, state.api.download(operation.resolved(args)))
                }
            } else {
                state.open(operation, args, body)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(operation.title)
    }
}
