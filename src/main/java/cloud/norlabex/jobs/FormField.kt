/*
 * Draws one form row in a lazy list. The field at index goes to NativeField with its current value
 * and any pending upload. Edits flow back through NativeFormFieldChange and NativeFormFileChange
 * into the shared values and files holders. The errors holder maps a field key to an array of
 * messages, each shown below the field.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class FormField(
    private val items: List<Field>,
    private val state: AppState,
    private val fields: List<Field>,
    private val values: MutableState<JSONObject>,
    private val files: MutableState<Map<String, Upload>>,
    private val errors: MutableState<JSONObject>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items picks the field to draw, while the whole fields list is passed on to NativeField.
        val f = items[index]
        NativeField(
            state, f, fields, values.value.opt(f.key), NativeFormFieldChange(f, values),
            files.value[f.key], NativeFormFileChange(f, files),
        )
        // Each message in the field's error array becomes its own error-coloured line.
        errors.value.optJSONArray(f.key)?.strings()?.forEach {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Builds a new FormField on each call and draws the item at index.
 */
@Composable
fun LazyItemScope.formField(items: List<Field>, state: AppState, fields: List<Field>, values: MutableState<JSONObject>, files: MutableState<Map<String, Upload>>, errors: MutableState<JSONObject>, index: Int) =
    FormField(items, state, fields, values, files, errors).invoke(this, index)
