package cloud.norlabex.jobs

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import cloud.norlabex.jobs.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every menu destination that the contract serves opens its page from MainActivity and shows what the server holds (SCOPE.md 10). */
@RunWith(RobolectricTestRunner::class)
class ContractTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @BeforeClass @JvmStatic
        fun server() = StandIn.start()
    }

    @After
    fun close() = StandIn.close()

    @Test
    fun everyServedDestinationLoadsItsRows() {
        val scenario = StandIn.launchUnlocked(rule)
        val state = StandIn.state(scenario)
        val served = destinations.mapNotNull { destination -> state.contract.find("GET", destination.path)?.let { destination to it } }
        assertEquals(destinations.count { it.path.startsWith("/") }, served.size)
        for ((destination, op) in served) {
            // The data bank opens on its employer lane; every other page asks for its first page.
            val query = if (op.path == "/bank/queue") mapOf("kind" to "employer", "page" to "1") else mapOf("page" to "1")
            val expected = when (val data = runBlocking { state.api.request("GET", op.path, query = query) }.opt("data")) {
                is JSONArray -> displayName(data.getJSONObject(0))
                else -> label(keysList(data as org.json.JSONObject).first())
            }
            rule.runOnIdle { state.open(op, title = destination.title) }
            // The list composes only what is in view: scroll it until the row or field shows.
            rule.waitUntil(10_000) {
                runCatching { rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(expected, substring = true)) }.isSuccess
            }
            assertEquals(destination.title, null, state.error)
            rule.runOnIdle { state.back() }
        }
        assertTrue(served.all { (_, op) -> "GET /api/v1${op.path}" in StandInServer.handled })
    }
}
