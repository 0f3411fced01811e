/*
 * Checks the four-step vacancy form, the candidate and employer quick-add forms, how experience
 * converts between years and months, and the pipeline board, each in the owner's unlocked
 * workspace served by StandInServer. Tests reach a form through one of Today's quick actions or by
 * opening an operation on AppState directly. They fill fields by content description, replacing
 * the text, and then assert on the tenant 1 rows the server stored. The scenario that unlocked
 * launched is kept in opened and closed after each test.
 */
package cloud.norlabex.jobs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cloud.norlabex.jobs.standin.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 12, 13 and 15: the vacancy form, the candidate and employer forms, the pipeline board. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class JobFormTest {
    /**
     * The rule is empty because StandIn launches the activity; here it only finds nodes and waits.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    /**
     * Set by unlocked; it stays null when a test fails before launching, which is why close uses a
     * safe call.
     */
    private var opened: ActivityScenario<MainActivity>? = null

    @After
    fun close() { opened?.close() }

    private fun unlocked() = StandIn.launchUnlocked(rule).also { opened = it }
    /**
     * waitUntilAtLeastOneExists is an experimental test API, which the class's OptIn allows.
     */
    private fun waitText(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)
    /**
     * Tries to scroll the node into view first; runCatching ignores the failure for a node that
     * has no scrollable parent.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Replacing rather than appending means "" clears the field and new text never joins what was
     * there.
     */
    private fun type(field: String, value: String) = rule.onNodeWithContentDescription(field).performScrollTo().performTextReplacement(value)
    /**
     * Tenant 1 is the signed-in owner's workspace, so seeded rows of other tenants drop out.
     */
    private fun acme(collection: String) = StandInServer.rows(collection).filter { it.optLong("tenant_id") == 1L }
    /**
     * Looks skills up by name, so the assertions do not depend on seeded id numbers.
     */
    private fun skill(name: String) = acme("masters").first { it.optString("type") == "skill" && it.optString("name") == name }.optLong("id")

    /** Unlocks the owner's workspace and taps a quick action of Today. */
    private fun quickAction(action: String) {
        unlocked()
        // Today is a scrollable list; scrolling is retried until the action's row has loaded.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(action)) }.isSuccess }
        rule.onNode(hasText(action) and hasClickAction()).performClick()
    }

    @Test
    fun vacancyThroughFourStepsFilledFromText() {
        quickAction("Add vacancy")
        // Next with no employer chosen shows the hint instead of moving on.
        tap("Next")
        waitText("Choose the employer this vacancy is for.")
        // The text field is the only editable node on this step.
        rule.onNode(hasSetTextAction()).performTextInput("Nimbus Logistics: 3 openings, Java Developer in Pune, 2-5 years, 5-8 LPA, must know Java")
        tap("Fill in from text")
        waitText("Nimbus Logistics")
        // Exactly one parse request, so the text was parsed once.
        assertEquals(1, StandInServer.handled.count { it == "POST /api/v1/jobs/parse" })
        tap("Next")
        // Step two shows the title taken from the parsed text.
        rule.onNodeWithContentDescription("Job title").assert(hasText("Java Developer"))
        // Clearing the title makes the next Next refuse with a message.
        type("Job title", "")
        tap("Next")
        waitText("The vacancy needs a title.")
        type("Job title", "Java Developer")
        // Choosing Mumbai overrides the parsed city, as the saved row shows.
        tap("Mumbai")
        tap("Next")
        waitText("Salary a year")
        tap("Next")
        // First tap chooses the skill, the second makes it mandatory.
        tap("Excel")
        tap("Excel")
        tap("Create vacancy")
        waitText("Vacancy added")
        val job = acme("jobs").first { it.optString("title") == "Java Developer" }
        val nimbus = acme("employers").first { it.optString("name") == "Nimbus Logistics" }
        assertEquals(nimbus.optLong("id"), job.optLong("employer_id"))
        assertEquals("Mumbai", job.optString("city"))
        // "2-5 years" is stored as 24 and 60 months, and "5-8 LPA" as 500000 and 800000.
        assertEquals(listOf(3, 24, 60, 500000, 800000), listOf("openings", "min_experience_months", "max_experience_months", "min_ctc", "max_ctc").map(job::optInt))
        val skills = job.getJSONArray("skills").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Java, from "must know Java", and Excel, tapped twice, are both mandatory; the map runs
        // from skill id to the mandatory flag.
        assertEquals(mapOf(skill("Java") to true, skill("Excel") to true), skills.associate { it.optLong("skill_id") to it.optBoolean("is_mandatory") })
    }

    @Test
    fun candidateFromAadhaarLookupAndBlankNameRefused() {
        quickAction("Add candidate")
        // The empty form is refused before any request is sent.
        tap("Add candidate")
        waitText("Enter the candidate's first name.")
        assertFalse(StandInServer.handled.any { it.startsWith("POST /api/v1/jobseekers") })
        // Kiran Patil, the seeded portal candidate, is known by Aadhaar but not yet a candidate here.
        type("Aadhaar number", "1234 5678 9012")
        waitText("Use these details")
        tap("Use these details")
        rule.onNodeWithContentDescription("First name").assert(hasText("Kiran"))
        tap("Add candidate")
        rule.waitUntil(10_000) { acme("jobseekers").any { it.optString("first_name") == "Kiran" } }
        val kiran = acme("jobseekers").first { it.optString("first_name") == "Kiran" }
        // Only the last four digits of the Aadhaar number are stored, here "9012".
        assertEquals(listOf("Patil", StandIn.CANDIDATE, "9012"), listOf("last_name", "mobile", "aadhaar_last4").map(kiran::optString))
    }

    @Test
    fun employerWithFirstContact() {
        quickAction("Add employer")
        type("Company name", "Kaveri Textiles")
        type("Contact name", "Ramesh Iyer")
        type("Contact mobile", "9822555000")
        tap("Add employer")
        rule.waitUntil(10_000) { acme("employers").any { it.optString("name") == "Kaveri Textiles" } }
        val employer = acme("employers").first { it.optString("name") == "Kaveri Textiles" }
        // single proves that exactly one contact row was made for the new employer.
        val contact = acme("contacts").single { it.optLong("employer_id") == employer.optLong("id") }
        assertEquals(listOf("Ramesh Iyer", "9822555000"), listOf("name", "mobile").map(contact::optString))
        // The success message may come after the rows, so it is checked last.
        waitText("Employer added")
    }

    /** The form edits experience in years, the server keeps months: 30 months show as 2.5, 1.3 years save as 16. */
    @Test
    fun experienceEditedInYearsStoredInMonths() {
        val scenario = unlocked()
        val priya = acme("jobseekers").first { it.optString("first_name") == "Priya" }
        scenario.onActivity {
            val state = ViewModelProvider(it)[AppState::class.java]
            // Opens the edit operation for Priya with her id as the path argument and a parsed
            // copy of her row as the initial values.
            state.open(state.contract.find("PUT", "/jobseekers/{id}")!!, mapOf("id" to priya.optString("id")), JSONObject(priya.toString()))
        }
        // 30 months divided by 12 shows as 2.5.
        rule.onNodeWithContentDescription("Experience (yrs)").performScrollTo().assert(hasText("2.5"))
        type("Experience (yrs)", "1.3")
        tap("Save changes")
        // 1.3 years is 15.6 months, which is saved as 16.
        rule.waitUntil(10_000) { acme("jobseekers").first { it.optString("first_name") == "Priya" }.optInt("total_experience_months") == 16 }
    }

    @Test
    fun pipelineTabsCountStagesAndRowOpensApplication() {
        unlocked()
        // Matching clickable nodes picks the bottom bar entry rather than other "Pipeline" text.
        rule.onNode(hasText("Pipeline") and hasClickAction()).performClick()
        val applications = acme("applications")
        waitText("Shortlisted")
        listOf("sourced", "shortlisted", "interview", "submitted").forEach { stage ->
            rule.onNode(hasText(label(stage)) and hasClickAction()).assert(hasText(applications.count { it.optString("stage") == stage }.toString()))
        }
        rule.onNode(hasText("Shortlisted") and hasClickAction()).performClick()
        // The seeded data has exactly one shortlisted application; single fails otherwise.
        val shortlisted = applications.single { it.optString("stage") == "shortlisted" }
        waitText("Priya Nair")
        tap("Priya Nair")
        // Opening the row fetches that application by its id.
        rule.waitUntil(10_000) { "GET /api/v1/applications/${shortlisted.optLong("id")}" in StandInServer.handled }
    }
}
