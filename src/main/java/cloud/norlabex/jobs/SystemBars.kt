package cloud.norlabex.jobs

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Styles the system bars: turns off the contrast scrims, sets the bar colours
 * and makes the status-bar icons follow the system theme.
 */
@Composable
fun FlutterSystemBars(isLightTheme: Boolean) {
    // Without an Activity there is no window, so nothing is styled.
    val activity = LocalContext.current as? Activity ?: return
    val systemInDarkTheme = isSystemInDarkTheme()
    SideEffect {
        // These contrast flags exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.window.isStatusBarContrastEnforced = false
            activity.window.isNavigationBarContrastEnforced = false
        }
        activity.window.statusBarColor =
            if (systemInDarkTheme) 0xFF121318.toInt() else if (isLightTheme) Color.White.toArgb() else 0xFFF7F8FA.toInt()
        // The navigation bar is always black.
        activity.window.navigationBarColor = Color.Black.toArgb()
        val insets = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // True asks for dark icons, so it is set only when the system is not dark.
        insets.isAppearanceLightStatusBars = !systemInDarkTheme
        // Light icons suit the always-black navigation bar.
        insets.isAppearanceLightNavigationBars = false
    }
}
