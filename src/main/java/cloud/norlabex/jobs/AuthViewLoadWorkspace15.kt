package cloud.norlabex.jobs

/**
 * Wraps loadWorkspace as a suspend lambda so it can be passed as a job.
 */
internal class AuthViewLoadWorkspace15(private val state: AppState) : suspend () -> Unit {
    override suspend fun invoke() {
        state.loadWorkspace()
    }
}

internal suspend fun submitConsultancy(state: AppState) = AuthViewLoadWorkspace15(state).invoke()
