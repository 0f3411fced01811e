/*
 * Menu row whose button opens the GET operation for the search path.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class LegacyMenuSearchButton(private val state: AppState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(onClick = { state.open("GET", "/search") }) { }
    }
}
