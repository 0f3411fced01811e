package cloud.norlabex.jobs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class FieldDraftUpdate(
    private val field: Field,
    private val draft: MutableState<JSONObject>,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Reassigns the state so readers see the change; a null value removes the key.
        draft.value = draft.value.copy().put(field.key, value)
    }
}
