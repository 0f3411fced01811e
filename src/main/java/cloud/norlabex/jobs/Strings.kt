package cloud.norlabex.jobs

/** Labels shared by several screens. */
object Strings {
    const val logout = "Log out"
    const val retry = "Retry"
}
