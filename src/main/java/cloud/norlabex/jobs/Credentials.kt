package cloud.norlabex.jobs

/** The caller's credentials: a bearer [token], an optional [tenant] and whether the platform view is on. */
data class Credentials(val token: String, val tenant: String?, val platformView: Boolean = false)
