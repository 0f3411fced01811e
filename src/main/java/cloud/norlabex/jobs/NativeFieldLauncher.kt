/*
 * Runs a field upload and passes the result to the callbacks; any failure other than cancellation
 * ends up as its message in uploadError.
 */
package cloud.norlabex.jobs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun uploadSelectedFile(
    context: Context,
    uri: Uri,
    field: Field,
    onChange: (Any?) -> Unit,
    onUpload: ((Upload) -> Unit)?,
    uploadError: MutableState<String?>,
) {
    try {
        val upload = uploadField(context, uri, field)
        onUpload?.invoke(upload)
        onChange(upload.name)
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown as an upload error.
        throw exception
    } catch (exception: Exception) {
        uploadError.value = exception.message
    }
}
