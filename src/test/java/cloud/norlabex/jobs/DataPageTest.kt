/*
 * Checks the home dashboard and the generic list pages: following home actions, searching,
 * filtering, paging and the row menu. Tests drive MainActivity through StandIn and compare the
 * last entry of AppState's page stack with what should have opened, using its operation key,
 * arguments and title. Helpers wait up to 10 seconds for text, for a single-row list, or for text
 * to be composed by scrolling the screen's scrollable node. The last test skips the server's
 * contract: it assigns a hand-built Contract and permissions to the state, then calls
 * rowOperations and loadDataPageDetail directly.
 */
package cloud.norlabex.jobs

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cloud.norlabex.jobs.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home (SCOPE.md 7) and the section lists (10) through MainActivity and the stand-in, and the row rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class DataPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    /**
     * The second positional argument of hasText is substring, so true matches text inside a longer
     * label.
     */
    private fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /** Waits until the list holds just the row [name]. */
    private fun ComposeTestRule.rows(name: String) = waitUntil(10_000) {
        // Each row has one More button, so a single More node means one row, and that row must
        // have the given name.
        onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().size == 1 && onAllNodes(hasText(name)).fetchSemanticsNodes().size == 1
    }
    /**
     * Waits until no node shows exactly this text.
     */
    private fun ComposeTestRule.gone(text: String) = waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * onNode throws unless exactly one scrollable node exists, and performScrollToNode throws
     * while no match is composed. Each failure is caught and retried until the limit.
     */
    private fun ComposeTestRule.scrollTo(text: String) =
        waitUntil(10_000) { runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    /**
     * Sends system back through the activity's dispatcher, the same path a back press takes.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * close() ends whichever scenario the test stored here, if any.
     */
    private var opened: ActivityScenario<MainActivity>? = null

    @After
    fun close() { opened?.close() }

    /**
     * Returns only once the home greeting shows, so the dashboard has loaded.
     */
    private fun home(): ActivityScenario<MainActivity> = StandIn.launchUnlocked(rule).also { opened = it; rule.waitText("Hello, Asha Rao") }

    @Test
    fun homeShowsTheDashboardAndItsActionsOpenTheirPages() {
        val scenario = home()
        val state = StandIn.state(scenario)
        // The Calls action opens the follow-ups list, identified by its key GET /follow-ups.
        rule.onNodeWithText("Calls").performClick()
        rule.waitText("Confirm interview slot", substring = true)
        assertEquals("GET /follow-ups", state.pages.last().op.key)
        back(scenario)
        // Scrolls down through the dashboard's sections until the Add vacancy action is composed.
        rule.scrollTo("Due follow-ups")
        rule.scrollTo("Confirm interview slot")
        rule.scrollTo("Add vacancy")
        rule.onNodeWithText("Add vacancy").performClick()
        // Add vacancy must open the POST /jobs operation as a form page.
        rule.waitUntil(10_000) { state.pages.lastOrNull()?.let { it.form && it.op.key == "POST /jobs" } == true }
    }

    @Test
    fun homeShowsTheErrorAndRetries() {
        val scenario = StandIn.launchLocked().also { opened = it }
        // The dashboard load after unlocking fails once with 500. Its message must show, and Retry
        // must then load it.
        StandInServer.failNext("GET /reports/dashboard", 500)
        // The whole PIN typed at once also unlocks.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.waitText("The server could not answer this time (500).")
        rule.onNodeWithText("Retry").performClick()
        rule.waitText("Hello, Asha Rao")
        assertEquals(Stage.READY, StandIn.stage(scenario))
    }

    @Test
    fun listSearchesFiltersOpensRowsAndOffersTheirOperations() {
        val scenario = home()
        val state = StandIn.state(scenario)
        rule.onNodeWithText("Candidates").performClick()
        rule.scrollTo("Rahul Deshmukh")
        rule.scrollTo("Add Candidate")
        // Replacing the search text must narrow the list to one row.
        rule.onNode(hasSetTextAction()).performTextReplacement("Priya")
        rule.rows("Priya Nair")
        // Clearing the search brings back the full list.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.scrollTo("Rahul Deshmukh")
        rule.scrollTo("City")
        rule.onNodeWithText("City").performClick()
        rule.onNodeWithText("Nashik").performClick()
        // Choosing a city shows the active filter as "City: Nashik" and leaves one matching row.
        rule.waitText("City: Nashik")
        rule.rows("Anita Sharma")
        // The id is read from the server's rows to check both the detail request and the page's
        // arguments.
        val anita = StandInServer.rows("jobseekers").first { it.optString("first_name") == "Anita" }.optString("id")
        rule.onNodeWithText("Anita Sharma").performClick()
        rule.waitUntil(10_000) { "GET /api/v1/jobseekers/$anita" in StandInServer.handled }
        // The row opens its detail route with its id, titled by its display name.
        assertEquals(Triple("GET /jobseekers/{id}", mapOf("id" to anita), "Anita Sharma"), state.pages.last().let { Triple(it.op.key, it.args, it.title) })
        back(scenario)
        rule.scrollTo("Priya Nair")
        // The first row's menu lists Details and Remove.
        rule.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        rule.waitText("Details")
        rule.onNodeWithText("Remove").performClick()
        rule.waitText("This cannot be undone.")
        // Remove opens a confirmation page for the DELETE route instead of deleting at once.
        assertEquals("DELETE /jobseekers/{id}", state.pages.last().op.key)
        back(scenario)
        rule.waitText("Add Candidate")
        rule.onNodeWithText("Add Candidate").performClick()
        rule.waitUntil(10_000) { state.pages.last().op.key == "POST /jobseekers" }
    }

    @Test
    fun listPagesOnAndOpensRowsWithoutPagesInline() {
        val scenario = home()
        val state = StandIn.state(scenario)
        // Twenty more follow-ups, so the list needs a second page.
        runBlocking {
            for (i in 1..20) state.api.request("POST", "/follow-ups", JSONObject().put("purpose", "Call lead $i").put("due_at", "2026-12-20").put("subject_name", "Lead $i"))
        }
        rule.scrollTo("Calls")
        rule.onNodeWithText("Calls").performClick()
        rule.scrollTo("Next page")
        rule.onNodeWithText("Next page").performClick()
        // Page 2 is added below page 1: every follow-up is in the one list.
        for (name in listOf("Rahul Deshmukh", "Sahyadri Foods") + (1..20).map { "Lead $it" }) rule.scrollTo(name)
        // Once every row has loaded, the Next page button goes away.
        rule.gone("Next page")
        // The trailing space keeps a substring search from matching Lead 17 as well.
        rule.scrollTo("Lead 7 ")
        rule.onNodeWithText("Lead 7 ", substring = true).performClick()
        rule.waitText("Call lead 7")
        rule.onNodeWithText("Edit").performClick()
        rule.waitUntil(10_000) { state.pages.last().op.key == "PUT /follow-ups/{id}" }
        // The edit form starts from the row's values, so its purpose is the row's.
        assertEquals("Call lead 7", state.pages.last().initial.optString("purpose"))
    }

    /**
     * The last list holds the names inside braces in the path:
     * "/jobs/{job}/applications/{application}" gives job and application.
     */
    private fun op(method: String, path: String, permission: String = "") =
        Operation(method, path, "", permission, emptyList(), emptyList(), Regex("""\{(\w+)\}""").findAll(path).map { it.groupValues[1] }.toList())

    @Test
    fun rowOperationsAndOpeningARow() {
        val state = StandIn.state(StandIn.launchLocked().also { opened = it })
        // Replaces the contract so rowOperations and loadDataPageDetail only see these routes.
        state.app.contract = Contract(listOf(
            op("GET", "/jobs"), op("GET", "/jobs/{id}"), op("PUT", "/jobs/{id}", "jobs.manage"), op("DELETE", "/jobs/{id}", "jobs.delete"),
            op("POST", "/jobs/{id}/publish"), op("GET", "/jobs/export"), op("GET", "/jobs/{id}/applications/{application}"),
            op("GET", "/jobs/{job}/applications"), op("PUT", "/jobs/{job}/applications/{application}"), op("GET", "/follow-ups"), op("PUT", "/follow-ups/{id}"),
        ))
        // The user has jobs.manage but not jobs.delete, so the row offers PUT and not DELETE.
        state.workspace = JSONObject().put("permissions", JSONArray(listOf("jobs.manage")))
        val row = JSONObject().put("id", 7).put("title", "Welder")
        val jobs = Page(op("GET", "/jobs"))
        // The row's own routes with their other methods and children, filled from the row; not the
        // list's own children, routes needing more, or what the user may not do.
        assertEquals(
            listOf("GET /jobs/{id}", "PUT /jobs/{id}", "POST /jobs/{id}/publish").map { it to mapOf("id" to "7") },
            state.rowOperations(jobs, row).map { it.first.key to it.second },
        )
        // A nested list keeps its own arguments and names the row by its placeholder.
        assertEquals(
            listOf("PUT /jobs/{job}/applications/{application}" to mapOf("job" to "3", "application" to "7")),
            state.rowOperations(Page(op("GET", "/jobs/{job}/applications"), mapOf("job" to "3")), row).map { it.first.key to it.second },
        )
        // A row with a page opens it under its name; one without shows inline.
        val detail = mutableStateOf<JSONObject?>(null)
        // /jobs/{id} exists, so the row is pushed as a page with id 7 and titled by its title
        // field.
        state.loadDataPageDetail(jobs, row, detail)
        assertEquals(Triple("GET /jobs/{id}", mapOf("id" to "7"), "Welder"), state.pages.single().let { Triple(it.op.key, it.args, it.title) })
        // No GET /follow-ups/{id} is listed, so detail receives the row itself and no page is
        // pushed.
        state.loadDataPageDetail(Page(op("GET", "/follow-ups")), row, detail)
        assertTrue(detail.value === row && state.pages.size == 1)
    }
}
