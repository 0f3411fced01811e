/*
 * Moves file bytes between content URIs and the app. upload reads a picked document's name, size
 * and MIME type, then loads its bytes into memory with a 50 MB cap and returns them as an Upload
 * for the given field. open writes a Download into the cache's exports folder and passes a
 * FileProvider URI for it to a chooser, either to view or to send.
 */
package cloud.norlabex.jobs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

object Files {
    fun upload(context: Context, uri: Uri, field: String): Upload {
        var name = "attachment"
        var size = -1L
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { row ->
                if (row.moveToFirst()) {
                    name = row.getString(0)?.ifBlank { "attachment" } ?: "attachment"
                    size = row.getLong(1)
                }
            }
        // An unknown size stays -1 and passes this check, so the read loop below enforces the cap
        // again on the bytes actually read.
        if (size > 50L * 1024 * 1024) throw IllegalArgumentException("Choose a file under 50 MB")
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so exactly 50 MB is accepted and one byte more
                // fails.
                if (output.size() + read > 50L * 1024 * 1024) throw IllegalArgumentException("Choose a file under 50 MB")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: throw IllegalStateException("This file could not be opened")
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        return Upload(field, name, mime, bytes)
    }

    fun open(context: Context, download: Download, share: Boolean = false) {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // Only the last path segment is kept, and characters other than letters, digits, dot,
        // underscore, space and hyphen become underscores, so "../a?b.pdf" becomes "a_b.pdf". A
        // later download with the same name overwrites the file.
        val safeName = download.name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").take(150).ifBlank { "onjobs.bin" }
        val file = File(directory, safeName)
        file.writeBytes(download.bytes)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val type = download.mime.ifBlank { "application/octet-stream" }
        val intent = if (share) {
            Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        }
        // Without this grant, the receiving app cannot read the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, if (share) "Share file" else "Open file"))
    }
}
