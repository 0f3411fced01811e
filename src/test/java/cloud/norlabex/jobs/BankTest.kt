/*
 * Exercises the data bank: listing and filtering leads, the call runner that claims, records and
 * releases leads, CSV import, and tracked calls queued by PhoneSync and sent by a WorkManager
 * worker. UI tests launch MainActivity signed in, find nodes by text or semantics with 10-second
 * waits, and count the requests StandInServer logged by regex through handled(). The tracked-call
 * tests set up granted permissions, a synchronous test WorkManager and the Phone provider, which
 * answers both call-log and media queries, before the app dials. claimRulesErrorRetrySkipAndEnd
 * calls the runner's next and saveCallOutcome functions directly, passing in its own state holders
 * instead of using the screen.
 */
package cloud.norlabex.jobs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.MediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cloud.norlabex.jobs.standin.StandInServer
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The window is no wider than the platform's preferred dialog width (320dp): Robolectric never
 * draws, so Compose's pending layout is flushed through requestLayout, and a wider dialog window is
 * measured at two widths on each pass; a text field in it (ChoiceDialog's search) never settles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class BankTest {
    @get:Rule val rule = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic fun up() = StandIn.start()
    }

    /**
     * Holds the scenario from launch() so close() can end it; it stays null if a test never
     * launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun launch() = StandIn.launchUnlocked(rule).also { scenario = it }
    @After fun close() { scenario?.close() }

    /**
     * Substring match: true if any node's text contains [text], so labels with extra words or
     * counts still match.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    /**
     * Waits for a node whose whole text is [text] and that can be clicked, then clicks the first
     * one. scroll brings it into view inside a scrolling parent first.
     */
    private fun click(text: String, scroll: Boolean = false) {
        val node = hasText(text) and hasClickAction()
        rule.waitUntil(10_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(node).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }
    /**
     * Scrolls the first scrollable container until a node with this text is composed, then clicks
     * it. Lazy lists compose only what is in view, so click alone could not find it.
     */
    private fun scrollClick(text: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        click(text)
    }
    /**
     * Regex.matches needs the whole logged line to match, so the pattern must cover both the
     * method and the full path.
     */
    private fun handled(pattern: String) = StandInServer.handled.count { it.matches(Regex(pattern)) }

    /** Signed in as the owner, from Today's "Databank" lane to the bank list. */
    private fun openBank() {
        launch()
        // Today's lane opens the bank list, and the wait checks for a lead that list shows
        // unfiltered.
        click("Databank")
        waitFor("Pawan Auto Parts")
    }

    @Test
    fun bankListFiltersByListAndCallsItsLeads() {
        openBank()
        // Selecting the Pharma list must hide the first lead and show the hotel lead.
        click("Pharma", scroll = true)
        rule.waitUntil(10_000) { !shown("Pawan Auto Parts") && shown("Green Leaf Hotels") }
        // "Call 2": Material clears the button's text from semantics; its icon names it.
        rule.onNode(hasContentDescription("Call")).performClick()
        // Lotus Pharma comes first but someone else holds it (409), so the runner goes on.
        waitFor("Green Leaf Hotels")
        assertFalse(shown("Lotus Pharma"))
        // Two claim requests: the one refused with 409 and the one that succeeded.
        assertEquals(2, handled("POST /api/v1/bank/bank/\\d+/claim"))
    }

    @Test
    fun runnerSavesTheOutcomeMovesOnAndReleases() {
        openBank()
        // The MIDC list filter hides the pharma lead before a lead is opened.
        click("MIDC list", scroll = true)
        rule.waitUntil(10_000) { !shown("Lotus Pharma") }
        click("Pawan Auto Parts")
        waitFor("Call after the audit")
        // Chooses the outcome. Saving must write a bank_calls row with call_status interested and
        // load the next lead.
        click("Interested")
        scrollClick("Save and continue")
        waitFor("Blue Dart Couriers Hub")
        assertTrue(StandInServer.rows("bank_calls").any { it.optString("call_status") == "interested" })
        // Polled rather than checked once, because the release can be logged after the next lead
        // is already showing.
        rule.waitUntil(5_000) { handled("POST /api/v1/bank/bank/\\d+/release") == 1 }
        // Skipping the last lead releases it too, making two releases, and the runner reports no
        // more leads.
        scrollClick("Skip")
        waitFor("No more leads")
        rule.waitUntil(5_000) { handled("POST /api/v1/bank/bank/\\d+/release") == 2 }
    }

    @Test
    fun importPreviewsThenImportsThroughTheServer() {
        openBank()
        // A search that matches nothing shows the empty message, and the import is started from
        // there.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        waitFor("Nothing matches")
        click("Import a list")
        // A header and two rows of four columns. The preview must count two rows and show each
        // one's fields joined by " | ".
        rule.onNode(hasSetTextAction() and hasText("CSV text")).performTextInput("company,contact,mobile,city\nNova Foods,Rita,9890001111,Pune\nOrbit Labs,Sam,9890002222,Pune")
        click("Preview import")
        waitFor("2 rows to import")
        assertTrue(shown("Nova Foods | Rita | 9890001111 | Pune"))
        click("Import")
        // The result reports how many rows the server imported out of how many were sent.
        waitFor("Imported 2 of 2 rows")
        assertTrue(StandInServer.rows("bank").any { it.optString("company_name") == "Orbit Labs" })
        // Import more returns to the input step, where the clipboard button shows.
        click("Import more")
        waitFor("Paste clipboard")
    }

    @Test
    fun trackedCallIsQueuedThenSentWithItsRecordingByTheWorker() {
        val app = StandIn.app
        // Grants every permission PhoneSync asks for, so no system prompt stands in the way.
        shadowOf(app).grantPermissions(*PhoneSync.permissions())
        // The synchronous executor runs work inline once the test driver marks its delay and
        // constraints met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The same Phone class serves the call log's authority and the media store's, so one
        // provider supplies both the call and its recording.
        Robolectric.setupContentProvider(Phone::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(Phone::class.java, "media")
        // Bytes for media id 7, the id in Phone's media row, so reading the recording yields 2,048
        // bytes, matching the row's size column.
        shadowOf(app.contentResolver).registerInputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7), ByteArrayInputStream(ByteArray(2048)))
        launch()
        click("More")
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The first toggle on the More page is taken as call tracking, and Allow confirms it.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        click("Allow")
        rule.waitForIdle()
        // Waits until PhoneSync reports tracking on, since dialling queues nothing otherwise.
        rule.waitUntil(10_000) { PhoneSync.enabled(app) }
        openBankFromMenu()
        click("Pawan Auto Parts")
        waitFor("Call after the audit")
        click("Call")
        // With tracking on, dialling queues exactly one row.
        assertEquals(1, PhoneSync.rows(app).size)
        // The call ended a minute ago: its log entry and recording are there now.
        val prefs = app.getSharedPreferences("sim_calls", Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString("queue", "[]"))
        queue.getJSONObject(0).put("started", queue.getJSONObject(0).getLong("started") - 60_000)
        // commit writes synchronously, so the worker below reads the changed start time.
        prefs.edit().putString("queue", queue.toString()).commit()
        // single() also asserts that dialling enqueued exactly one work item under the unique name
        // onjobs_sim_sync.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("onjobs_sim_sync").get().single().id
        // Marks the initial delay and all constraints met, so the synchronous executor runs the
        // worker now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setInitialDelayMet(work); setAllConstraintsMet(work) }
        rule.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfoById(work).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, handled("POST /api/v1/telephony/calls"))
        assertEquals(1, handled("POST /api/v1/telephony/calls/\\d+/recording"))
        // After posting the call and uploading its recording, the worker empties the queue.
        assertTrue(PhoneSync.rows(app).isEmpty())
    }

    private fun openBankFromMenu() {
        // Called with the More page already open, so the menu entry is scrolled to instead of
        // using Today's lane.
        scrollClick("Data bank")
        waitFor("Pawan Auto Parts")
    }

    @Test
    fun dialQueuesOnlyWithTrackingOnAndDropsTheRowWhenNoDialerOpens() {
        val scenario = launch()
        val app = StandIn.app
        var activity: Context = app
        // Replaced with the activity itself, which is the context the dial calls below start from.
        scenario.onActivity { activity = it }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(*PhoneSync.permissions())
        // A two-digit number is refused with IllegalArgumentException.
        var failure = runCatching { PhoneSync.dial(app, app, "12") }.exceptionOrNull()
        assertTrue(failure is IllegalArgumentException)
        PhoneSync.dial(activity, app, "98900 00001")
        // Tracking is still off, so a valid dial queues nothing.
        assertTrue(PhoneSync.rows(app).isEmpty())
        PhoneSync.enable(app, true)
        // A context whose startActivity always throws, as when no app handles the dial.
        val noDialer = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) = throw android.content.ActivityNotFoundException("no dialer")
        }
        failure = runCatching { PhoneSync.dial(noDialer, app, "98900 00001") }.exceptionOrNull()
        assertTrue(failure is android.content.ActivityNotFoundException)
        // The exception reaches the caller, and no queued row is left for that dial.
        assertTrue(PhoneSync.rows(app).isEmpty())
        PhoneSync.dial(activity, app, "+91 98900 00001")
        // Spaces are removed and the plus sign kept: "+91 98900 00001" is queued as +919890000001.
        assertEquals("+919890000001", PhoneSync.rows(app).single().optString("phone"))
        // Just dialled: the call cannot be matched yet, so it stays queued and the worker retries.
        assertFalse(runBlocking { PhoneSync.sync(app) })
        assertEquals(1, PhoneSync.rows(app).size)
        assertEquals(0, handled("POST /api/v1/telephony/calls"))
    }

    @Test
    fun claimRulesErrorRetrySkipAndEnd() {
        val scenario = launch()
        var state: AppState? = null
        scenario.onActivity { state = ViewModelProvider(it)[AppState::class.java] }
        // A runner operation built by hand, so next() can be driven without the screen.
        val op = Operation("GET", "@bank-runner", "runner", "", emptyList(), emptyList(), emptyList())
        // The initial lead names a source and id that do not resolve, so the first attempt fails
        // with an error other than 409.
        val page = Page(op, query = mapOf("kind" to "employer", "tag" to "Pharma"), initial = JSONObject().put("source", "nowhere").put("id", "1"))
        // State holders that next() and saveCallOutcome read and write: visited ids, the busy
        // flag, the shown error, the current lead, whether the queue ended, and the form values.
        val visited = mutableSetOf<String>()
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val lead = mutableStateOf<JSONObject?>(null)
        val done = mutableStateOf(false)
        val values = mutableStateOf(JSONObject().put("notes", "x"))
        // Credentials taken from the running session, so the calls are made as the signed-in user.
        val auth = state!!.session.credentials()
        val run = { runBlocking { next(visited, page, state!!, auth, busy, error, lead, done, values) } }
        // Not a 409: the failure is shown and nothing moves on.
        run()
        assertEquals("Not found.", error.value)
        assertEquals(null, lead.value)
        assertFalse(done.value)
        // Retry: the failed initial lead is not tried again, Lotus Pharma (409) is skipped.
        run()
        assertEquals(null, error.value)
        assertEquals("Green Leaf Hotels", lead.value!!.optString("company_name"))
        // Moving to a new lead resets the form values to an empty object, dropping the earlier
        // notes.
        assertEquals(JSONObject().toString(), values.value.toString())
        // A blank outcome never reaches the server.
        runBlocking { saveCallOutcome(state!!, lead.value!!, auth, busy, error, values, mutableIntStateOf(0), visited, page, lead, done) }
        assertEquals("Choose a call outcome", error.value)
        assertEquals(0, handled("POST /api/v1/bank/bank/\\d+/call"))
        // Every lead was visited: Lotus Pharma is not retried and the queue ends.
        run()
        assertEquals(null, lead.value)
        assertTrue(done.value)
    }

    /** The phone's call log and media store: one outgoing call to 9890000001 and its recording. */
    class Phone : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // The values assume the projection lists number, date, duration and type in that
                // order. The call's date is one second after the first selection argument, so it
                // follows whatever time the query asks from. Any other authority gets the media
                // row: id 7, an m4a name, 2,048 bytes and audio/mp4.
                if (uri.authority == CallLog.AUTHORITY) addRow(arrayOf("+91 98900 00001", args!![0].toLong() + 1_000, 20L, CallLog.Calls.OUTGOING_TYPE))
                else addRow(arrayOf(7L, "Call 9890000001.m4a", 2048L, "audio/mp4"))
            }
        /**
         * Read-only: inserts return null, and deletes and updates change no rows.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
