package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class ItemContent(
    private val items: List<Field>,
    private val appState: AppState,
    private val fields: List<Field>,
    private val draftState: MutableState<JSONObject>

) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val field = items[p2]
        // Reading draftState.value here makes this item recompose when the draft changes.
        val draft = draftState.value
        val value = draft.opt(field.key)

        // Keyed on field so the handler survives recomposition; it writes through draftState,
        // never a captured draft.
        val onFieldChange = remember(field) { FieldDraftUpdate(field, draftState) }
        NativeField(appState, field, fields, value, onFieldChange)
    }
}
