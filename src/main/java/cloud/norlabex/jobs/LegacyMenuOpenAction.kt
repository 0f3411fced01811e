/*
 * Opens the screen for one menu destination, picking the operation by its path.
 */
package cloud.norlabex.jobs

internal class LegacyMenuOpenAction(
    private val dest: Destination,
    private val state: AppState,
) : () -> Unit {
    override fun invoke() {
        // Other paths open the contract's GET operation for that path; if none is found, nothing
        // opens.
        when (dest.path) {
            // These destinations have no contract operation, so a local one is built for them
            "reports", "platform" -> state.open(
                Operation("GET", "@${dest.path}", dest.path, "", emptyList(), emptyList(), emptyList()),
                title = dest.title,
            )
            "/settings/profile" -> {
                // The PUT form starts from the workspace's "consultancy" value, as read by obj.
                val consultancy = obj(state.workspace, "consultancy")
                state.open("PUT", dest.path, initial = consultancy)
            }
            else -> state.contract.find("GET", dest.path)?.let { state.open(it, title = dest.title) }
        }
    }
}
