/*
 * Exercises the app shell under Robolectric against StandInServer: the bottom bar, the More menu
 * with its search, lock and logout, switching consultancy, deep links opened while signed out, the
 * candidate portal, platform support mode, reports and sharing the profile link. It also covers
 * how the menu filters by network setting, role and query. Most tests launch unlocked and keep the
 * AppState from StandIn.state, reading stage, pages, session and workspace directly where the
 * screen shows nothing to check. Every wait idles Compose before each check, for up to twenty
 * seconds, so replies from the server reach the state before the condition is read.
 */
package cloud.norlabex.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cloud.norlabex.jobs.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell: top bar, bottom bar, menu, portal, platform, reports, deep links and sharing. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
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
     * Runs after every test, also after a failing one.
     */
    @After
    fun close() = StandIn.close()

    /** Shown outside the menu's search field, which holds the typed query. */
    private fun shown(text: String) = rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring the set-text action keeps any node with the same text that cannot be edited from
     * matching.
     */
    private val searchField = hasText("Rechercher") and hasSetTextAction()

    private fun waitFor(text: String) = until { shown(text) }

    /** Waits for app state that no node shows; idling lets the answers of the server land. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    /**
     * A prefix match, so a query string or more path after the request still counts.
     */
    private fun handled(request: String) = StandInServer.handled.any { it.startsWith(request) }

    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * onNode needs exactly one scrollable node on screen, or it fails.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Types into the menu's search field; the entries left stand between the header and the footer. */
    private fun search(query: String) {
        rule.onNode(searchField).performTextReplacement(query)
        // Scrolling to the footer also fails the test at once if the menu list is not showing.
        scrollTo("Lock")
    }

    /** A bottom bar section. */
    private fun nav(text: String) = rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** A button with no text and no description: the ones whose label the code hides. */
    private val blankButton = SemanticsMatcher("blank button") {
        // A null and an empty text or description count the same.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    @Test
    fun shareProfileSendsThePublicProfileLink() {
        StandIn.state(StandIn.launchUnlocked(rule))
        waitFor("Hello, Asha Rao")
        scrollTo("Share profile")
        tap("Share profile")
        var started: Intent? = null
        // nextStartedActivity consumes each start it returns, so the last one seen is kept until
        // the chooser shows up.
        until {
            started = shadowOf(StandIn.app).nextStartedActivity ?: started
            started?.action == Intent.ACTION_CHOOSER
        }
        // The chooser wraps the SEND intent, whose text is the public link built from the
        // consultancy's slug.
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://app.example/p/acme-staffing", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun bottomNavigationSwitchesHubSections() {
        val state = StandIn.state(StandIn.launchUnlocked(rule))
        waitFor("Hello, Asha Rao")
        nav("Jobs")
        // The server logs the request before it answers, so rows may still be missing here.
        until { handled("GET /api/v1/jobs") }
        // The server logs a request before it answers: the rows come a moment later.
        until { runCatching { scrollTo("Warehouse Supervisor") }.isSuccess }
        // AppState records the bottom bar section that is open.
        assertEquals("Jobs", state.section)
        nav("More")
        // The menu page shows once its search field exists.
        until { rule.onAllNodes(searchField).fetchSemanticsNodes().isNotEmpty() }
        nav("Today")
        waitFor("Hello, Asha Rao")
    }

    @Test
    fun menuOpensSearchAndProfileThenLocksAndLogsOut() {
        val state = StandIn.state(StandIn.launchUnlocked(rule))
        waitFor("Hello, Asha Rao")
        nav("More")
        search("profile")
        tap("Business profile")
        rule.waitForIdle()
        // The page on top of the stack is the profile form, opened with the workspace's current
        // values.
        val profile = state.pages.last()
        assertEquals("PUT /settings/profile", profile.op.key)
        assertEquals("acme-staffing", profile.initial.text("slug"))
        rule.onNodeWithContentDescription("Back").performClick()
        // The one button with no label on the menu opens search, as the check below shows.
        rule.onNode(blankButton).performClick()
        until { handled("GET /api/v1/search") }
        assertEquals("/search", state.pages.last().op.path)
        rule.onNodeWithContentDescription("Back").performClick()
        scrollTo("Lock")
        // Lock only changes the stage to LOCKED; the session stays, so the PIN alone opens the
        // menu again.
        tap("Lock")
        rule.waitForIdle()
        assertEquals(Stage.LOCKED, state.stage)
        // The whole PIN goes in with one input.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        until { rule.onAllNodes(searchField).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("Logga ut")
        // Logging out sends the request, returns to sign-in and blanks the stored token.
        tap("Logga ut")
        until { state.stage == Stage.SIGN_IN }
        assertTrue(handled("POST /api/v1/auth/logout"))
        assertTrue(StandIn.app.session.token.isBlank())
    }

    @Test
    fun menuFiltersByNetworkAdminAndSearch() {
        val state = StandIn.state(StandIn.launchUnlocked(rule))
        nav("More")
        // The search ignores case, so "JOBS" finds both "Jobs" and "Browse jobs".
        search("JOBS")
        waitFor("Browse jobs")
        assertTrue(shown("Jobs"))
        search("platform")
        // The owner is no platform admin, so "Platform" is filtered out.
        assertFalse(shown("Platform"))
        val workspace = JSONObject(state.workspace.toString())
        // The workspace is copied, changed and assigned back, so that the assignment itself gives
        // AppState the new value.
        state.workspace = workspace.put("consultancy", workspace.getJSONObject("consultancy").put("network_enabled", false))
        search("jobs")
        assertTrue(shown("Jobs"))
        // With the network off, "Browse jobs" is hidden while "Jobs" stays.
        assertFalse(shown("Browse jobs"))
    }

    @Test
    fun switchConsultancyReloadsTheWorkspace() {
        val state = StandIn.state(StandIn.launchUnlocked(rule))
        waitFor("Acme Staffing")
        rule.onNodeWithContentDescription("Switch consultancy").performClick()
        // Limits the match to the dialog, since other nodes may show the same name.
        rule.onNode(hasText("Beta Talent") and hasAnyAncestor(isDialog())).performClick()
        until { obj(state.workspace, "consultancy").text("name") == "Beta Talent" }
        assertTrue(handled("POST /api/v1/me/consultancy"))
        // The session now holds Beta's tenant id, as a string.
        assertEquals("2", state.session.tenant)
        // Asha is a recruiter in Beta: no billing.
        nav("More")
        // "voice" would match "Invoices", so its absence shows that the role hides billing.
        search("voice")
        assertFalse(shown("Invoices"))
    }

    @Test
    fun deepLinksOpenPublicPagesAlsoSignedOut() {
        // Clearing the server and the session makes the link open signed out.
        StandInServer.reset()
        StandIn.app.session.clear()
        // The explicit class sends the VIEW intent to MainActivity.
        fun open(link: String) = StandIn.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(StandIn.app, MainActivity::class.java))
        val scenario = open("https://app.example/p/acme-staffing")
        val profile = StandIn.state(scenario)
        assertEquals(Stage.SIGN_IN, profile.stage)
        // The slug comes from the link's last path segment.
        assertEquals(mapOf("slug" to "acme-staffing"), profile.pages.single().args)
        waitFor("Acme Staffing")
        assertTrue(handled("GET /api/v1/public/profile/acme-staffing"))
        // A rotation keeps the page that the link opened and opens it no second time.
        scenario.recreate()
        // The same AppState survives the rotation, and it still holds one page.
        assertEquals(1, profile.pages.size)
        // Closes the first activity before the second link launches another.
        StandIn.close()
        val link = StandIn.state(open("https://app.example/l/wh-sup-pune"))
        // The link's token fills the {token} argument of the path template.
        assertEquals("/public/links/{token}", link.pages.single().op.path)
        waitFor("Warehouse Supervisor, Pune")
        assertTrue(handled("GET /api/v1/public/links/wh-sup-pune"))
        // Back leaves the public page for sign-in.
        rule.onNodeWithContentDescription("Back").performClick()
        // Going back empties the page stack, leaving sign-in.
        assertTrue(link.pages.isEmpty())
    }

    @Test
    fun candidatePortalOpensProfileClaimsAndReloads() {
        val state = StandIn.state(StandIn.launchUnlocked(rule, StandIn.CANDIDATE))
        // The candidate's mobile signs in to the PORTAL stage instead of a workspace.
        assertEquals(Stage.PORTAL, state.stage)
        tap("My profile")
        until { handled("GET /api/v1/candidate/me") }
        rule.onNodeWithContentDescription("Back").performClick()
        tap("Claim profile with Aadhaar")
        // Substring matching accepts the labels with their required star.
        rule.onNode(hasContentDescription("Aadhaar", substring = true) and hasSetTextAction()).performTextInput("234567890123")
        rule.onNode(hasContentDescription("First name", substring = true) and hasSetTextAction()).performTextInput("Kiran")
        tap("Save")
        // After registering, the form closes and the user stays in the portal.
        until { handled("POST /api/v1/candidate/register") && state.pages.isEmpty() && state.stage == Stage.PORTAL }
        // Counts the earlier /me requests, so the wait below needs a fresh one.
        val before = StandInServer.handled.count { it.startsWith("GET /api/v1/me") }
        tap("Workspace")
        until { StandInServer.handled.count { it.startsWith("GET /api/v1/me") } > before && state.stage == Stage.PORTAL }
    }

    @Test
    fun platformEntersSupportModeAndComesBack() {
        val state = StandIn.state(StandIn.launchUnlocked(rule, StandIn.ADMIN))
        // The admin's mobile starts in the PLATFORM stage.
        assertEquals(Stage.PLATFORM, state.stage)
        waitFor("Platform administration")
        tap("Consultancies")
        waitFor("Acme Staffing")
        // Opens the first consultancy row's menu.
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        // The unlabelled button inside that menu's dialog enters support mode.
        rule.onNode(blankButton and hasAnyAncestor(isDialog())).performClick()
        until { state.stage == Stage.READY }
        assertTrue(state.session.platformView)
        waitFor("Support mode: Acme Staffing")
        nav("More")
        search("platform")
        waitFor("Platform")
        tap("Back to platform")
        until { state.stage == Stage.PLATFORM }
        assertFalse(state.session.platformView)
        // Coming back clears support mode and the chosen tenant.
        assertEquals(null, state.session.tenant)
    }

    @Test
    fun reportsPageListsTheReportOperations() {
        val state = StandIn.state(StandIn.launchUnlocked(rule))
        waitFor("Hello, Asha Rao")
        nav("More")
        search("reports")
        tap("Reports")
        waitFor("Placements")
        // The reports page is a page of its own whose path starts with "@" rather than an API
        // path.
        assertEquals("@reports", state.pages.last().op.path)
        tap("Placements")
        until { handled("GET /api/v1/reports/placements") }
        // Tapping a report opens the GET operation for that report and loads it from the server.
        assertEquals("GET /reports/placements", state.pages.last().op.key)
    }
}
