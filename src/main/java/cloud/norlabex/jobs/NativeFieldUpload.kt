/*
 * Runs Files.upload with the field's key on the IO dispatcher, keeping that work off the caller's
 * thread.
 */
package cloud.norlabex.jobs

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadField(
    context: Context,
    uri: Uri,
    field: Field,
): Upload = withContext(Dispatchers.IO) {
    Files.upload(context, uri, field.key)
}
