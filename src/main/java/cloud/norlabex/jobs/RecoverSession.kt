/*
 * A suspend function object: invoking it calls loadWorkspace on the AppState it was built with.
 */
package cloud.norlabex.jobs

internal class RecoverSession(private val state: AppState) : suspend () -> Unit {
    override suspend fun invoke() {
        state.loadWorkspace()
    }
}
