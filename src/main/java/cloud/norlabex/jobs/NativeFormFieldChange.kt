/*
 * Callback that puts a field's value under its key in the JSON returned by copy, then reassigns
 * the state.
 */
package cloud.norlabex.jobs

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class NativeFormFieldChange(
    private val field: Field,
    private val values: MutableState<JSONObject>,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        values.value = copy(values.value).put(field.key, value)
    }
}
