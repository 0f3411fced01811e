/*
 * Turns each path string of a lazy list into a full-width button, which appears only when the
 * contract has an operation for that path. A click opens the operation through the shared state,
 * with a title taken from the path.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PortalHomeItemsContent(
    private val items: List<Any>,
    private val state: AppState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i] as String
        // Paths ending in register are looked up as POST and all others as GET; a null result
        // renders nothing for that row.
        state.contract.find(if (s.endsWith("register")) "POST" else "GET", s)?.let { op ->
            OutlinedButton(
                onClick = remember(state, op, s) {
                    {
                        state.open(
                            op = op,
                            title = when {
                                s.endsWith("/me") -> "My profile"
                                else -> label(s.substringAfterLast('/'))
                            },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The text matches the title except for register paths, which show fixed text
                // while their title stays the label of the last segment.
                Text(
                    when {
                        s.endsWith("/me") -> "My profile"
                        s.endsWith("register") -> "Claim profile with Aadhaar"
                        else -> label(s.substringAfterLast('/'))
                    },
                )
            }
        }
    }
}
