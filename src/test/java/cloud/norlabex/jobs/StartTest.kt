/*
 * Launches the start screen through StandIn under Robolectric, using native graphics on a 360x640
 * dp xhdpi screen. It then asserts that the text "onjobs", a node described as "onjobs" and a node
 * described as "Mobile number" are shown. Finally it saves a PNG of the window and prints every
 * semantics node's description and text. StandIn.start runs once before the class and
 * StandIn.close after each test, so each launch falls between them.
 */
package cloud.norlabex.jobs

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.view.captureToBitmapAsync
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity with no session shows sign-in. Also the README's start command (screenshot + screen text). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        // JUnit 4 calls @BeforeClass methods statically, so the companion function needs
        // @JvmStatic.
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    @After
    fun close() = StandIn.close()

    @Test
    fun startShowsSignIn() {
        val scenario = StandIn.launch()
        // Each onNode finder expects exactly one match, so two nodes with the same text or
        // description fail the test.
        rule.onNodeWithText("onjobs").assertIsDisplayed()
        rule.onNodeWithContentDescription("onjobs").assertIsDisplayed()
        rule.onNodeWithContentDescription("Mobile number").assertIsDisplayed()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val bitmap = activity.window.decorView.captureToBitmapAsync().get(10, TimeUnit.SECONDS)
        // The default path is relative to the working directory.
        val out = File(System.getProperty("screenshot.path", "target/shot.png"))
        out.parentFile?.mkdirs()
        // compress returns false when writing fails, which fails the test; PNG ignores the quality
        // value.
        out.outputStream().use { assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // Unmerged, so child texts stay on their own nodes. Each node adds at most two lines, the
        // bracketed description first, and nodes with neither add none.
        val lines = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { "[${it.joinToString()}]" },
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            )
        }
        println("Screen (${out.path}):\n" + lines.joinToString("\n"))
    }
}
