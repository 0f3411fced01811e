package cloud.norlabex.jobs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val state: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its pages in AppState, so the link is not opened again.
        if (savedInstanceState == null) handleLink(intent?.data)
        setContent { OnjobsTheme { Onjobs(state) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of it see this link, not the launch one.
        setIntent(intent)
        handleLink(intent.data)
    }

    private fun handleLink(uri: Uri?) {
        if (uri?.host != "app.example") return
        val parts = uri.pathSegments
        // Only two-segment paths are handled, such as "/l/abc".
        if (parts.size != 2) return
        val path = when (parts[0]) {
            "l" -> "/public/links/{token}"
            "p" -> "/public/profile/{slug}"
            else -> return
        }
        val operation = state.contract.find("GET", path) ?: return
        // The second segment fills the operation's first parameter.
        state.open(operation, mapOf(operation.parameters.first() to parts[1]), query = mapOf("source" to "onjobs"))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first launch.
        PhoneSync.schedule(applicationContext)
    }
}
