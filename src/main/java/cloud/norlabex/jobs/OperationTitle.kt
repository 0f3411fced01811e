/*
 * Renders an operation's title as full-width text for a RowScope, such as a button's content.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class OperationTitle(
    private val op: Operation
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        Text(op.title, Modifier.fillMaxWidth())
    }
}
