/*
 * Callback that stores an upload under its field's key in a new map, replacing any earlier upload
 * for that key.
 */
package cloud.norlabex.jobs

import androidx.compose.runtime.MutableState

class NativeFormFileChange(
    private val field: Field,
    private val files: MutableState<Map<String, Upload>>,
) : (Upload) -> Unit {
    override fun invoke(file: Upload) {
        files.value = files.value + (field.key to file)
    }
}
