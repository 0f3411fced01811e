package cloud.norlabex.jobs

/**
 * Wraps loadWorkspace as a suspend lambda so it can be passed as a job.
 */
internal class AuthViewLoadWorkspace17(private val state: AppState) : suspend () -> Unit {
    override suspend fun invoke() {
        state.loadWorkspace()
    }
}

internal suspend fun recoverSession(state: AppState) = AuthViewLoadWorkspace17(state).invoke()
