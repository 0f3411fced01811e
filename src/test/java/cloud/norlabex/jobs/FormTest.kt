/*
 * Drives MainActivity under Robolectric against StandInServer to check several flows: opening a
 * record with its tabs and a confirmed remove, an operation form with client and server
 * validation, a recording handed to a chooser through FileProvider, a resume picked through the
 * document picker and uploaded, how NativeField converts input, and required checks before
 * sending. Each test launches through StandIn, finds nodes by text or content description and
 * waits up to ten seconds for them. It then asserts on the requests that StandInServer logged in
 * handled and on the rows it holds. The server starts once per class, roots clears FileProvider's
 * cache before each test, and close ends the activity after each test.
 */
package cloud.norlabex.jobs

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cloud.norlabex.jobs.standin.StandInServer
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records (job 11), NativeForm operations (job 14) and files (job 27), through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FormTest {
    /**
     * The rule is empty because StandIn launches the activity itself through ActivityScenario, so
     * here the rule only finds nodes and waits for them.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * One server serves the whole class; launchLocked calls StandInServer.reset for each test, so
     * rows changed by one test do not reach the next.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    /**
     * Returns the scenario, which some tests need in order to reach the activity and its
     * Robolectric shadow.
     */
    private fun unlocked() = StandIn.launchUnlocked(rule)

    /** FileProvider keeps each authority's roots in a static cache: drop the last test's app directories. */
    @Before
    fun roots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * JUnit runs this after every test, also after a failing one.
     */
    @After
    fun close() = StandIn.close()

    /**
     * If the condition never holds within 10 seconds, waitUntil throws and the test fails there.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    /**
     * Counting the fetched nodes, rather than asserting that one exists, keeps the wait going
     * while nothing matches yet.
     */
    private fun waitFor(matcher: SemanticsMatcher) = until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * With substring set, a node whose text only contains the given text also matches, as
     * "interview" inside a longer pipeline label.
     */
    private fun waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))
    /**
     * Only clickable nodes count, and onFirst picks the first match in tree order when the same
     * label shows more than once.
     */
    private fun tap(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    /** Scrolls the page's list to the row showing [text] once it has loaded, and taps it. */
    private fun row(text: String) {
        // performScrollToNode throws while the rows have not arrived, and runCatching turns each
        // failure into another try until the 10 second limit.
        until { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() && runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
        tap(text)
    }
    /**
     * Fields are found by their content description, which carries the label including the star of
     * a required field, for example "Name *".
     */
    private fun type(field: String, value: String) = rule.onNodeWithContentDescription(field).performTextInput(value)
    /**
     * The request must equal a whole "METHOD path" entry of handled, so a path with a query string
     * or a longer path does not count.
     */
    private fun sent(request: String) = request in StandInServer.handled

    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs its block before it returns, so the lateinit variable is set by the time
        // it is read.
        scenario.onActivity { activity = it }
        return activity
    }

    /** Opens a hub section from the bottom bar, or a destination from the "More" menu. */
    private fun section(title: String, more: Boolean = false) {
        // Waits for the tappable bottom bar entry, or for "More" when the destination is in the
        // menu.
        waitFor(hasText(if (more) "More" else title) and hasClickAction())
        if (more) tap("More")
        // Menu destinations sit in a scrollable list and may be off screen, so row scrolls to them
        // before tapping.
        if (more) row(title) else tap(title)
    }

    @Test
    fun jobRecordOpensFromItsListWithTabsRelatedListAndActions() {
        unlocked()
        section("Jobs")
        row("Warehouse Supervisor")
        waitText("Job details")
        rule.onNodeWithText("Nimbus Logistics").assertExists()
        tap("Pipeline")
        waitText("interview", substring = true)
        // The Pipeline tab of the record fetched its related list from the server.
        assertTrue(sent("GET /api/v1/applications"))
        // The job menu: removing asks first, and only the confirmation sends the DELETE.
        rule.onNodeWithContentDescription("More").performClick()
        tap("Remove")
        waitText("This cannot be undone.")
        // The first "Remove" only opens the confirmation, so no DELETE may be logged yet.
        assertFalse(sent("DELETE /api/v1/jobs/1"))
        // This second "Remove" is the confirmation's button, which sends the request.
        tap("Remove")
        // The DELETE runs in the background, so the test waits until the server has logged it.
        until { sent("DELETE /api/v1/jobs/1") }
        assertTrue(StandInServer.rows("jobs").none { it.optString("title") == "Warehouse Supervisor" })
    }

    @Test
    fun operationRefusesMissingFieldsShowsServerErrorsThenTheResult() {
        unlocked()
        section("Team & roles", more = true)
        waitText("Add User")
        tap("Add User")
        waitFor(hasContentDescription("Name *"))
        // Saving with every field empty must stop on the client side.
        tap("Save")
        waitText("Name is required")
        assertFalse(sent("POST /api/v1/users"))
        type("Name *", "Dev Patel")
        type("Mobile *", "9000000099")
        // "dev@" gets past the client checks, so the POST goes out and the server's validation
        // message comes back.
        type("Email", "dev@")
        tap("Choose Role *")
        waitText("Recruiter")
        tap("Recruiter")
        // The picker reports a chosen value by showing this text for the field.
        waitText("Role *: selected")
        tap("Save")
        // The server's message for the field shows under it (and as the form's error).
        waitText("The email must be a valid email address.")
        rule.onNodeWithContentDescription("Email").performTextReplacement("dev@acme.example")
        tap("Save")
        // On success the form shows "Invited" and turns into an edit form with "Save changes".
        waitText("Invited")
        rule.onNodeWithText("Save changes").assertExists()
        // Tenant 1 is the owner's workspace; the new user's membership must carry that tenant's
        // Recruiter role id.
        val recruiter = StandInServer.rows("roles").first { it.optLong("tenant_id") == 1L && it.optString("name") == "Recruiter" }.optLong("id")
        val user = StandInServer.rows("users").first { it.optString("mobile") == "9000000099" }
        assertEquals(recruiter, StandInServer.rows("members").first { it.optLong("user_id") == user.optLong("id") }.optLong("role_id"))
    }

    @Test
    fun recordingDownloadOpensThroughTheFileProviderChooser() {
        val scenario = unlocked()
        section("Calls & recordings", more = true)
        waitFor(hasContentDescription("More"))
        // The first "More" description on the page is the first row's menu, whose Details entry
        // opens the record.
        rule.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        waitText("Details")
        tap("Details")
        row("Recording")
        // The download finishes in the background; peekNextStartedActivity does not consume the
        // start, so nextStartedActivity below still returns it.
        until { shadowOf(activity(scenario)).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity(scenario)).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the VIEW intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/mpeg", view.type)
        // The data is a content URI of the app's FileProvider authority, with a read grant, so the
        // app that is chosen can read the file.
        assertEquals("cloud.norlabex.jobs.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val name = view.data!!.lastPathSegment!!
        // The URI's last segment names the file written under cacheDir/exports, which holds the
        // bytes the server sent for the recording.
        assertEquals("ID3 seeded call audio", File(File(StandIn.app.cacheDir, "exports"), name).readText())
    }

    @Test
    fun resumeUploadIsSentAsMultipart() {
        val scenario = unlocked()
        section("Candidates")
        row("Rahul Deshmukh")
        waitText("Resumes")
        tap("Resumes")
        tap("Upload resume")
        tap("Choose Resume *")
        // The file goes under cacheDir/exports, the same directory the recording test reads from;
        // getUriForFile throws for a file outside the provider's configured roots.
        val file = File(File(StandIn.app.cacheDir, "exports").apply { mkdirs() }, "rahul-cv.pdf").apply { writeText("%PDF-1.4 resume") }
        val uri = FileProvider.getUriForFile(StandIn.app, "cloud.norlabex.jobs.files", file)
        // The provider answers name, size and type; the bytes come through the resolver (no file descriptors here).
        shadowOf(StandIn.app.contentResolver).registerInputStream(uri, file.inputStream())
        val shadow = shadowOf(activity(scenario))
        // nextStartedActivityForResult consumes the picker launch that "Choose Resume *" started.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Hands the URI back as if the user had picked it, which fills the field with the file's
        // name.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitText("rahul-cv.pdf")
        tap("Save")
        waitText("Resume uploaded")
        // single also proves that exactly one resume row was stored.
        val resume = StandInServer.rows("resumes").single()
        assertEquals("rahul-cv.pdf", resume.optString("original_name"))
        // The size equals the bytes written: "%PDF-1.4 resume" is 15 characters, so 15.
        assertEquals(file.length(), resume.optLong("size"))
        assertEquals("application/pdf", resume.optString("mime"))
    }

    /** What each kind of field hands on: numbers as numbers (unfinished input kept as typed), lines as a list, ids as numbers. */
    @Test
    fun fieldsConvertWhatIsEntered() {
        // The lock screen is enough here because setContent below replaces the app's UI with the
        // fields alone.
        val scenario = StandIn.launchLocked()
        // A snapshot state map, so each write through the callback recomposes the field with its
        // new value.
        val got = mutableStateMapOf<String, Any?>()
        val fields = listOf(Field("openings", "integer"), Field("age", "integer"), Field("ctc", "number"), Field("tags", "array"), Field("active", "boolean"), Field("stage", options = listOf("7", "open")))
        scenario.onActivity { activity ->
            val state = ViewModelProvider(activity)[AppState::class.java]
            // Each field gets its current value from got and writes back through the lambda.
            activity.setContent { Column { fields.forEach { f -> NativeField(state, f, fields, got[f.key], { got[f.key] = it }) } } }
        }
        type("Openings", "12")
        type("Age", "12a")
        type("CTC", "2.5")
        // Inserted at once, " a\n\n b " becomes the list a, b: lines are trimmed and the blank one
        // is dropped.
        rule.onNode(hasText("Tags") and hasSetTextAction()).performTextInput(" a\n\n b ")
        // Typed a key at a time, a new line and a space stay in the field.
        "\nc d".forEach { rule.onNode(hasText("Tags") and hasSetTextAction()).performTextInput(it.toString()) }
        // The boolean field is the only toggleable node.
        rule.onNode(isToggleable()).performClick()
        tap("Choose Stage")
        // Choosing the option "7" hands on the number 7, not the text.
        tap("7")
        rule.waitForIdle()
        assertEquals(12L, got["openings"])
        assertEquals("12a", got["age"])
        assertEquals(2.5, got["ctc"])
        // JSONArray has no value equality, so both sides are compared as JSON text.
        assertEquals(JSONArray(listOf("a", "b", "c d")).toString(), got["tags"].toString())
        assertEquals(true, got["active"])
        assertEquals(7L, got["stage"])
    }

    /** A required switch never blocks; a required file counts only once chosen; nothing is sent until all are there. */
    @Test
    fun requiredChecksRunBeforeSending() {
        val scenario = unlocked()
        // The body text field, the pinned switch and the photo file are all required.
        val op = Operation("POST", "/wall", "store", "wall.post", listOf(Field("body", required = true), Field("pinned", "boolean", true), Field("photo", "file", true)), emptyList(), emptyList())
        // Opening the operation on AppState shows its form with no navigation.
        scenario.onActivity { ViewModelProvider(it)[AppState::class.java].open(op) }
        waitFor(hasText("Body *"))
        rule.onNode(hasText("Body *") and hasSetTextAction()).performTextInput("Hiring drivers")
        // Body is filled, pinned is off and no photo is chosen.
        tap("Save")
        waitText("Photo is required")
        assertFalse(sent("POST /api/v1/wall"))
    }
}
