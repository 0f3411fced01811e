/*
 * Drives the app's authentication flows end to end under Robolectric. Each test launches
 * MainActivity through StandIn helpers against StandInServer, types into the Compose UI, then
 * checks the app's Stage, its Session and the requests the server logged. The server starts once
 * for the class. Its data is reset before each test, and StandIn is closed after each. Private
 * helpers wait up to 30 seconds for exact text and type PINs one digit at a time. Some tests reach
 * past the screens to the ViewModel, the Session or the api client, to set up or check states the
 * UI does not expose.
 */
package cloud.norlabex.jobs

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cloud.norlabex.jobs.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, PIN, unlock, setup and session jobs (SCOPE.md 1-6, 26), through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * An empty rule hosts no activity of its own, so its finders search whatever the test's
     * ActivityScenario shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        // Runs once, before any @Before, so the server is already up when fresh() resets it.
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    @After
    fun close() = StandIn.close()

    /**
     * Runs before each test. unauthorizedReturnsToSignIn also calls reset() after launching, which
     * makes the app's stored token unacceptable to the server.
     */
    @Before
    fun fresh() = StandInServer.reset()

    /**
     * hasText without substring matches whole texts only, so a longer label that merely contains
     * this text does not count.
     */
    private fun ComposeTestRule.waitText(text: String) = waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Types a four-digit PIN into the PIN screen's only field, a key at a time. */
    private fun ComposeTestRule.pin(pin: String) = pin.forEach {
        // onNode requires exactly one settable field on screen and fails on none or several.
        onNode(hasSetTextAction()).performTextInput(it.toString())
        // Letting the UI settle after each digit means the screen has handled one key before the
        // next arrives.
        waitForIdle()
    }

    /**
     * Drives the set-PIN screen through a mismatch first: 1234 then 4321 must show the mismatch
     * message and restart, and only 1234 twice sets the PIN. It returns once the stage leaves
     * SET_PIN and STARTING, which can be READY or SETUP.
     */
    private fun setPin(scenario: ActivityScenario<MainActivity>) {
        rule.waitText("Set a login PIN")
        rule.pin("1234")
        rule.waitText("Confirm your PIN")
        rule.pin("4321")
        rule.waitText("Those did not match. Start again.")
        rule.pin("1234")
        rule.pin("1234")
        rule.waitUntil(30_000) { StandIn.stage(scenario) !in listOf(Stage.SET_PIN, Stage.STARTING) }
    }

    @Test
    fun mobileAndWhatsAppCodeThenPin() {
        val scenario = StandIn.launch()
        // Nine digits, one short of ten, so Continue must show the length error below.
        rule.onNodeWithContentDescription("Mobile number").performTextInput("987654321")
        rule.onNodeWithText("Continue").performClick()
        rule.waitText("Enter a 10-digit mobile number.")
        rule.onNodeWithContentDescription("Mobile number").performTextReplacement(StandIn.OWNER)
        rule.onNodeWithText("Continue").performClick()
        rule.waitText("Welcome back")
        // The server keeps the code it issued for each number, and the test reads it from there.
        val code = StandInServer.lastCode(StandIn.OWNER)!!
        // Always a wrong code: 111111 if the issued code happens to be 000000, otherwise 000000.
        rule.onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        // Whatever wording the app picked for the rejection, that exact text must be on screen.
        rule.waitUntil(30_000) { StandIn.state(scenario).error != null }
        rule.onNodeWithText(StandIn.state(scenario).error!!).assertExists()
        // No new number is typed, so Continue reuses the one already entered and a fresh code is
        // read below.
        rule.onNodeWithText("Change number").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.waitText("Welcome back")
        rule.onNode(hasSetTextAction()).performTextInput(StandInServer.lastCode(StandIn.OWNER)!!)
        setPin(scenario)
        // A known account that completes the PIN lands on READY, and the session records that a
        // PIN exists.
        assertEquals(Stage.READY, StandIn.stage(scenario))
        assertTrue(StandIn.app.session.hasPin)
    }

    @Test
    fun newNumberCreatesAccountAndConsultancy() {
        val scenario = StandIn.launch()
        // An unknown number, so the code screen offers to create an account instead of welcoming
        // back.
        rule.onNodeWithContentDescription("Mobile number").performTextInput("9123456780")
        rule.onNodeWithText("Continue").performClick()
        rule.waitText("Create your account")
        rule.onNode(hasSetTextAction()).performTextInput(StandInServer.lastCode("9123456780")!!)
        setPin(scenario)
        // A new account has no consultancy yet, so setting the PIN leads to SETUP rather than
        // READY.
        assertEquals(Stage.SETUP, StandIn.stage(scenario))
        rule.waitText("Create a consultancy or claim your candidate profile")
        rule.onNodeWithContentDescription("Name *").performTextInput("Gamma Hiring")
        // The setup form sits below the fold of the default screen: its button is pressed through its click action.
        rule.onNodeWithText("Save").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { StandIn.stage(scenario) == Stage.READY }
        // The saved name comes back in the workspace the app holds once it reaches READY.
        assertEquals("Gamma Hiring", StandIn.state(scenario).workspace.obj("consultancy").text("name"))
    }

    @Test
    fun emailAndPassword() {
        val scenario = StandIn.launch()
        // Switches the sign-in form from mobile to email and password fields.
        rule.onNodeWithText("Use email instead").performClick()
        rule.onNodeWithContentDescription("Email").performTextInput("owner@acme.example")
        // A wrong password first: its error must be shown, and the same form is then retried with
        // the right one.
        rule.onNodeWithContentDescription("Password").performTextInput("wrong-password")
        rule.onNodeWithText("Continue").performClick()
        rule.waitUntil(30_000) { StandIn.state(scenario).error != null }
        rule.onNodeWithText(StandIn.state(scenario).error!!).assertExists()
        rule.onNodeWithContentDescription("Password").performTextReplacement("secret123")
        rule.onNodeWithText("Continue").performClick()
        // Correct credentials lead to setting a PIN, as the code flow does.
        rule.waitText("Set a login PIN")
    }

    @Test
    fun wrongPinsCountDownThenClearTheSession() {
        // Starts with a stored session and PIN, so the PIN screen shows first.
        val scenario = StandIn.launchLocked()
        rule.waitText("Enter your 4-digit PIN to continue.")
        rule.pin("9999")
        rule.waitText("Incorrect PIN. 4 attempts left.")
        // Four more wrong PINs make five in all, which ends the session.
        repeat(4) { rule.pin("9999") }
        rule.waitUntil(30_000) { StandIn.stage(scenario) == Stage.SIGN_IN }
        rule.waitText("Five incorrect attempts. Sign in again.")
        // Signing out leaves the token as an empty string and no stored PIN.
        assertEquals("", StandIn.app.session.token)
        assertFalse(StandIn.app.session.hasPin)
    }

    @Test
    fun rightPinUnlocksAndForgotLogsOut() {
        val scenario = StandIn.launchUnlocked(rule)
        assertEquals(Stage.READY, StandIn.stage(scenario))
        // Kept so the test can show afterwards that the server refuses this exact token.
        val token = StandIn.app.session.token
        // Locks through the ViewModel to reach the PIN screen from READY.
        scenario.onActivity { ViewModelProvider(it)[AppState::class.java].lock() }
        rule.waitText("Enter your 4-digit PIN to continue.")
        // The forgot button and its dialog carry no plain text: the PIN screen's only button, then the dialog's confirm.
        rule.onNode(hasClickAction() and !hasSetTextAction()).performClick()
        // onLast takes the dialog's final clickable node as the confirm button.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()
        rule.waitUntil(30_000) { StandIn.stage(scenario) == Stage.SIGN_IN }
        // Forgetting the PIN must reach the server's logout, not only clear the device.
        assertTrue("POST /api/v1/auth/logout" in StandInServer.handled)
        // The logout carried the token, so the server no longer takes it.
        val failure = runCatching { runBlocking { StandIn.app.api.request("GET", "/me", credentials = Credentials(token, null)) } }.exceptionOrNull()
        // A failure that is not an ApiFailure gives a null status, so the assertion fails.
        assertEquals(401, (failure as? ApiFailure)?.status)
    }

    @Test
    fun unauthorizedReturnsToSignIn() {
        val scenario = StandIn.launchLocked()
        // After this reset the server no longer knows the stored token, so unlocking with the
        // right PIN meets a 401.
        StandInServer.reset()
        rule.pin("1234")
        rule.waitUntil(30_000) { StandIn.stage(scenario) == Stage.SIGN_IN }
        // The 401 clears the token, and the mobile sign-in form shows again.
        assertEquals("", StandIn.app.session.token)
        rule.onNodeWithContentDescription("Mobile number").assertExists()
    }

    @Test
    fun errorStageRetryReloadsTheWorkspace() {
        val scenario = StandIn.launchUnlocked(rule)
        // Forces the error stage directly; Retry must then reload the workspace and reach READY.
        scenario.onActivity { ViewModelProvider(it)[AppState::class.java].stage = Stage.ERROR }
        rule.onNodeWithText(Strings.retry).performClick()
        rule.waitUntil(30_000) { StandIn.stage(scenario) == Stage.READY }
    }

    @Test
    fun staleCredentialsDoNotSignOutANewerSession() {
        StandIn.launchLocked()
        val app = StandIn.app
        // Same tenant, different token: a 401 for credentials the session does not hold must leave
        // the session's own token in place.
        val stale = Credentials("stale-token", app.session.tenant)
        val failure = runCatching { runBlocking { app.api.request("GET", "/me", credentials = stale) } }.exceptionOrNull()
        assertEquals(401, (failure as ApiFailure).status)
        assertTrue(app.session.token.isNotBlank())
    }

    @Test
    fun sessionSurvivesARestartAndKeepsOnlyAPinHash() {
        StandIn.launchLocked()
        // A second Session built on the same context reads what the first stored, as after a
        // restart.
        val restored = Session(StandIn.app)
        assertEquals(StandIn.app.session.token, restored.token)
        assertTrue(restored.hasPin)
        // Every stored preference value as text; the plain PIN must be none of them.
        val stored = StandIn.app.getSharedPreferences("onjobs_session", 0).all.values.map { it.toString() }
        assertFalse("1234" in stored)
        // verify still accepts the right PIN, although only its hash is stored.
        assertTrue(restored.verify("1234"))
    }
}
