/*
 * Renders one Workspace text button for a lazy list; a click runs state.loadWorkspace inside
 * state.work.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PortalHomeWorkspaceButton(
    private val state: AppState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Keying remember on state keeps the same click lambda across recompositions until a
        // different AppState arrives.
        TextButton(
            onClick = remember(state) {
                {
                    state.work {
                        state.loadWorkspace()
                    }
                }
            },
            content = { Text("Workspace") },
        )
    }
}
