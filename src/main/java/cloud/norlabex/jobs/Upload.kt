package cloud.norlabex.jobs

/** One file sent as a multipart part under [field]. */
class Upload(val field: String, val name: String, val mime: String, val bytes: ByteArray)
