package cloud.norlabex.jobs

/**
 * Data class, so entries with identical fields compare equal.
 */
private data class MenuEntry(
    val group: String,
    val title: String,
    val caption: String,
    val icon: String,
    val path: String,
    val permission: String = "",
    val purple: Boolean = false,
)
