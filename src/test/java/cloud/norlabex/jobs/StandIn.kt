package cloud.norlabex.jobs

import android.content.Intent
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cloud.norlabex.jobs.standin.StandInServer
import kotlin.coroutines.ContinuationInterceptor

/**
 * Test side of the stand-in server: [start] runs from @BeforeClass, before JobsApplication starts,
 * so the app's "onjobs.api" setting points at 127.0.0.1.
 */
object StandIn {
    const val OWNER = "9876543210"
    const val ADMIN = "9000000001"
    const val CANDIDATE = "9000000002"

    fun start() {
        System.setProperty("onjobs.api", StandInServer.start())
    }

    val app: JobsApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Launches MainActivity (with [intent], if given) as the launcher does. Robolectric makes a new
     * Application for each test, but lifecycle's AndroidViewModelFactory keeps the first one in a
     * static field and would hand it to AppState: it is dropped first. Compose's main dispatcher
     * (AndroidUiDispatcher.Main) is one per JVM too, while Robolectric empties the main looper after
     * each test: when a state written as a test ends (often from an IO thread) has just made the
     * dispatcher post its callback, the callback is dropped, the dispatcher still counts it as
     * posted and never posts again, and no later test goes idle. The callback is posted once more
     * here, for the dispatcher's tasks and for its frame.
     */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(main)
        val callback = field("dispatchCallback")
        (field("handler") as Handler).post(callback as Runnable)
        main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        return (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)).also { open = it }
    }

    private var open: ActivityScenario<MainActivity>? = null

    /** Call from @After: an activity left open keeps the next test's Compose from ever going idle. */
    fun close() {
        open?.close()
        open = null
    }

    /** A signed-in user with a PIN, as a later start finds it; MainActivity opens on the lock screen. */
    fun launchLocked(mobile: String = OWNER, pin: String = "1234"): ActivityScenario<MainActivity> {
        StandInServer.reset()
        app.session.accept(StandInServer.token(mobile))
        app.session.setPin(pin)
        return launch()
    }

    /** Opens MainActivity signed in and unlocked: the workspace of [mobile] is loaded. */
    fun launchUnlocked(rule: ComposeTestRule, mobile: String = OWNER): ActivityScenario<MainActivity> {
        val scenario = launchLocked(mobile)
        "1234".forEach { rule.onNode(hasSetTextAction()).performTextInput(it.toString()) }
        rule.waitUntil(30_000) { stage(scenario) !in listOf(Stage.LOCKED, Stage.STARTING) }
        return scenario
    }

    fun state(scenario: ActivityScenario<MainActivity>): AppState {
        lateinit var state: AppState
        scenario.onActivity { state = ViewModelProvider(it)[AppState::class.java] }
        return state
    }

    fun stage(scenario: ActivityScenario<MainActivity>): Stage = state(scenario).stage
}
