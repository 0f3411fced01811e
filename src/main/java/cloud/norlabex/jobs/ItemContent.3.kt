package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.json.JSONObject

private class ItemContent(
    private val items: List<Field>,
    private val state: AppState,
    private val fields: List<Field>,
    private val values: MutableState<JSONObject>,
    private val files: MutableState<Map<String, Upload>>,
    private val errors: MutableState<JSONObject>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        NativeField(
            state, f, fields, values.value.opt(f.key), { values.value.put(f.key, it) },
            files.value[f.key], { files.value = if (it == null) files.value - f.key else files.value + (f.key to it) },
        )
        // Each message in the field's error array becomes its own error-coloured line.
        errors.value.optJSONArray(f.key)?.strings()?.forEach {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
