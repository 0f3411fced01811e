/*
 * A suspend function object that does just what RecoverSession does: it calls loadWorkspace on the
 * AppState it holds.
 */
package cloud.norlabex.jobs

internal class SubmitConsultancy(private val state: AppState) : suspend () -> Unit {
    override suspend fun invoke() {
        state.loadWorkspace()
    }
}
