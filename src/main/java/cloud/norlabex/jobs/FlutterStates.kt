/*
 * Two stateless centred placeholders for list screens. FlutterErrorState shows an outlined
 * cloud-off icon, the message, and a button that calls the caller's retry lambda.
 * FlutterEmptyState shows a caller-chosen icon, a title and a muted hint. The caller decides which
 * one to show and when.
 */
package cloud.norlabex.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A failed load: the message and a button that tries again. */
@Composable
fun FlutterErrorState(message: String, retry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FlutterIcon("cloud_off_outlined", size = 40.dp, color = MaterialTheme.colorScheme.outline)
        Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The label comes from Strings, so it matches other Retry buttons.
        FilledTonalButton(onClick = retry) { Text(Strings.retry) }
    }
}

/** An empty list: an icon, what is missing and what to do about it. */
@Composable
fun FlutterEmptyState(title: String, hint: String, systemIcon: String) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // systemIcon is passed straight to FlutterIcon as its icon name.
        FlutterIcon(systemIcon, size = 40.dp, color = MaterialTheme.colorScheme.outline)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The hint is muted with onSurfaceVariant so the title stands out above it.
        Text(hint, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
