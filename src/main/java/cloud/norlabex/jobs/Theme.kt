package cloud.norlabex.jobs

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's Material theme: the brand blue on light or dark surfaces, following the system. */
@Composable
fun OnjobsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFF8AB4FF))
        else lightColorScheme(primary = Color(0xFF1F6FEB), background = Color(0xFFF7F8FA)),
        content = content,
    )
}
