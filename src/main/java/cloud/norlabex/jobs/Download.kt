package cloud.norlabex.jobs

/** One downloaded file: its bytes, name and MIME type. */
data class Download(val bytes: ByteArray, val name: String, val mime: String)
