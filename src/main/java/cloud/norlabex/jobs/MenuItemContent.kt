/*
 * Draws a menu footer inside a lazy list item: a full-width Lock button that calls state.lock(), a
 * centred "Logga ut" button that calls state.logout(), and a small centred caption. LegacyFooter
 * builds the class around the given AppState and calls it with its own item scope.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private class MenuItemContent(private val state: AppState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Lock
        Spacer(Modifier.height(12.dp))
        // Width is filled before the padding is applied, so the button spans the row minus 16dp on
        // each side.
        OutlinedButton(
            onClick = { state.lock() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Lock") }

        // Logga ut
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The button only takes its content's width, so the full-width Box is what centres it.
            TextButton(onClick = { state.logout() }) { Text("Logga ut") }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "onjobs",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A new MenuItemContent is built each time this runs, then invoked with this scope.
 */
@Composable
internal fun LazyItemScope.LegacyFooter(state: AppState) = MenuItemContent(state)(this)
