/*
 * Holds the app's screen state as Compose state inside a view model and drives the flow from
 * sign-in through the PIN to a loaded workspace. Most user actions go through work, which runs one
 * suspend block at a time in viewModelScope, sets busy and turns any exception into error. Stage
 * begins from the saved session and moves through STARTING to READY, PLATFORM, PORTAL, SETUP or
 * ERROR. loadWorkspace picks the tenant and then fetches /me and /context. Opened operations stack
 * up in pages, and revision is bumped after saves and firm switches.
 */
package cloud.norlabex.jobs

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {
    val app = application as JobsApplication
    val api: Api get() = app.api
    val session: Session get() = app.session
    val contract: Contract get() = app.contract

    /**
     * With no token the stage is SIGN_IN; with a token and a PIN it is LOCKED; with a token but no
     * PIN it is SET_PIN.
     */
    var stage by mutableStateOf(if (session.token.isBlank()) Stage.SIGN_IN else if (session.hasPin) Stage.LOCKED else Stage.SET_PIN)
    var account by mutableStateOf(JSONObject())
    var workspace by mutableStateOf(JSONObject())
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var section by mutableStateOf("Today")
    var candidateFilters by mutableStateOf(false)
    var activeRecordPage by mutableStateOf<Page?>(null)
    var activeRecord by mutableStateOf<JSONObject?>(null)
    var otpNewAccount by mutableStateOf(false)
    val pages = mutableStateListOf<Page>()
    var revision by mutableIntStateOf(0)

    init {
        // The reset runs as a coroutine on viewModelScope, which dispatches on the main thread,
        // rather than inside the api callback itself.
        api.onUnauthorized = {
            viewModelScope.launch {
                session.clear(); workspace = JSONObject(); account = JSONObject(); pages.clear(); stage = Stage.SIGN_IN
            }
        }
    }

    val user: JSONObject get() = account.obj("user")
    val owner: Boolean get() = workspace.obj("user").optBoolean("is_owner", false)
    fun can(permission: String): Boolean {
        // A blank permission or an owner passes at once; otherwise "*" in the workspace list
        // grants every permission.
        if (permission.isBlank() || owner) return true
        val allowed = workspace.optJSONArray("permissions").strings()
        return "*" in allowed || permission in allowed
    }

    /**
     * Paths under /platform/ ignore workspace permissions and depend only on the user's platform
     * admin flag.
     */
    fun permitted(op: Operation): Boolean =
        if (op.path.startsWith("/platform/")) user.optBoolean("is_platform_admin", false) else can(op.permission)

    fun work(block: suspend () -> Unit) {
        // While a block is running, a second call is dropped rather than queued, so a double tap
        // sends a single request.
        if (busy) return
        busy = true; error = null
        viewModelScope.launch {
            try {
                block()
            } catch (exception: Exception) {
                // A failing block leaves its message in error for the UI, with a fallback when the
                // exception has none.
                error = exception.message ?: "Please try again"
            } finally {
                // busy is reset whether the block succeeds or throws.
                busy = false
            }
        }
    }

    fun signIn(mobile: String, code: String = "", email: String = "", password: String = "", requested: () -> Unit = {}) {
        work {
            // An email selects the password login, a code without an email verifies the OTP, and
            // neither requests a new OTP.
            if (email.isNotBlank() || code.isNotBlank()) {
                val response = if (email.isNotBlank()) api.request(
                    "POST",
                    "/auth/login",
                    JSONObject().put("email", email).put("password", password).put("device_name", "onjobs Kotlin")
                ) else api.request(
                    "POST",
                    "/auth/otp/verify",
                    JSONObject().put("mobile", mobile).put("code", code).put("device_name", "onjobs Kotlin")
                )
                val token = response.obj("data").text("token")
                // require throws inside work, so the message becomes error and the stage stays
                // unchanged.
                require(token.isNotBlank()) { "The server did not return a session. Please sign in again." }
                session.accept(token)
                // A fresh token always leads to choosing a PIN before the workspace loads.
                stage = Stage.SET_PIN
            } else {
                val response = api.request("POST", "/auth/otp/request", JSONObject().put("mobile", mobile))
                otpNewAccount = response.obj("data").optBoolean("is_new_account", false)
                session.lastMobile = mobile
                // requested runs only after the OTP request returns without throwing.
                requested()
            }
        }
    }

    fun unlock(pin: String, confirmation: String = "") {
        work {
            if (stage == Stage.SET_PIN) {
                require(pin == confirmation) { "The PINs do not match" }
                session.setPin(pin)
            } else {
                if (!session.verify(pin)) {
                    // A failed check that leaves the token blank is reported as the final attempt
                    // and sends the user back to sign-in; otherwise the remaining count is shown.
                    val message = if (session.token.isBlank()) {
                        stage = Stage.SIGN_IN
                        "Five incorrect attempts. Sign in again."
                    } else "Incorrect PIN. ${session.attemptsLeft} attempts left."
                    throw IllegalArgumentException(message)
                }
            }
            // Both branches reach this point only when the PIN was accepted.
            loadWorkspace()
        }
    }

    suspend fun loadWorkspace() {
        // STARTING is set before any request so the UI can show loading while /me and /context are
        // fetched.
        stage = Stage.STARTING
        try {
            account = api.request("GET", "/me").obj("data")
            session.userId = user.text("id")
            // A consultancy with no status field counts as active through the default.
            val firms = account.rows("consultancies").filter { it.text("status", "active") == "active" }
            // The platform view is kept only for a platform admin who already has a tenant
            // selected.
            val keepsPlatform = session.platformView && user.optBoolean("is_platform_admin", false) && session.tenant != null
            if (firms.isEmpty() && !keepsPlatform) {
                session.tenant = null; session.platformView = false; workspace = JSONObject()
                // With no firm, the route depends on the account: platform admins go to PLATFORM,
                // accounts with a candidate record go to PORTAL, and all others go to SETUP.
                stage = if (user.optBoolean("is_platform_admin", false)) Stage.PLATFORM else if (account.optJSONObject("candidate") != null) Stage.PORTAL else Stage.SETUP
                return
            }
            if (!session.platformView || !user.optBoolean("is_platform_admin", false)) {
                // The saved tenant wins, then the user's current_tenant_id, then the first firm.
                // firms is non-empty here, because keepsPlatform being true also makes the
                // condition on the line above false.
                val selected = firms.firstOrNull { it.text("id") == session.tenant } ?: firms.firstOrNull { it.text("id") == user.text("current_tenant_id") } ?: firms.first()
                session.tenant = selected.text("id")
                session.platformView = false
            }
            workspace = api.request("GET", "/context").obj("data")
            stage = Stage.READY
            PhoneSync.schedule(app)
        } catch (exception: Exception) {
            // ERROR is set only while a token remains, so a reset to SIGN_IN by onUnauthorized is
            // not overwritten. The rethrow lets work show the message.
            if (session.token.isNotBlank()) stage = Stage.ERROR
            throw exception
        }
    }

    fun switchFirm(id: String, support: Boolean = false) {
        work {
            // Support mode skips the POST. A non-numeric id makes toLong throw, and work reports
            // that as an error.
            if (!support) account = api.request("POST", "/me/consultancy", JSONObject().put("tenant_id", id.toLong())).obj("data")
            // revision is bumped only if loadWorkspace returns without throwing.
            session.tenant = id; session.platformView = support; pages.clear(); section = "Today"; loadWorkspace(); revision++
        }
    }

    fun logout() {
        work {
            // A failed logout request is ignored, so the local sign-out still happens.
            runCatching { api.request("POST", "/auth/logout") }
            session.clear(); account = JSONObject(); workspace = JSONObject(); pages.clear(); stage = Stage.SIGN_IN
        }
    }

    fun lock() {
        // lock keeps the token and bypasses work, so it takes effect even while busy.
        pages.clear(); error = null; stage = Stage.LOCKED
    }

    fun open(op: Operation, args: Map<String, String> = emptyMap(), initial: JSONObject = JSONObject(), query: Map<String, String> = emptyMap(), title: String = op.title) {
        // The fourth Page argument is true for every method except GET.
        pages.add(Page(op, args, query, op.method != "GET", initial, title)); error = null
    }

    fun open(method: String, path: String, args: Map<String, String> = emptyMap(), initial: JSONObject = JSONObject(), query: Map<String, String> = emptyMap()) {
        // An unknown method and path pair opens nothing, without any error.
        contract.find(method, path)?.let { open(it, args, initial, query) }
    }

    /**
     * The operations of one row of a list page, each with the arguments that fill its path: the
     * row's own routes one placeholder below the list (/jobs/{id}), the other methods on them and
     * their children, with the placeholder taken from the row's id. Operations needing an argument
     * that is not at hand, or that the user may not use, are left out.
     */
    fun rowOperations(page: Page, row: JSONObject): List<Pair<Operation, Map<String, String>>> =
        contract.children(page.op).filter { it.path.endsWith("}") }.distinctBy { it.path }.flatMap { item ->
            val args = page.args + (item.path.substringAfterLast('{').removeSuffix("}") to row.text("id"))
            (listOfNotNull(contract.find("GET", item.path)) + contract.siblings(item) + contract.children(item))
                .filter { op -> Regex("""\{(\w+)\}""").findAll(op.path).all { it.groupValues[1] in args } && permitted(op) }
                .map { it to args }
        }

    /** Opens a tapped row: its detail page when the contract has one, else inline through [detail]. */
    fun loadDataPageDetail(page: Page, row: JSONObject, detail: MutableState<JSONObject?>) =
        RowOpener(this, page, row, detail).invoke()

    fun back() {
        // On an empty stack only the error is cleared.
        if (pages.isNotEmpty()) pages.removeAt(pages.lastIndex)
        error = null
    }

    /**
     * The JVM name avoids a clash with the generated setter of the error property, which has the
     * same signature.
     */
    @JvmName("showError")
    fun setError(message: String?) {
        error = message
    }

    fun releaseBankLead(row: JSONObject, auth: Credentials) {
        // This call is fire-and-forget outside work: busy is not set and any failure is discarded.
        viewModelScope.launch { runCatching { api.request("POST", "/bank/${row.text("source")}/${row.text("id")}/release", credentials = auth) } }
    }

    fun saved(result: JSONObject) {
        // Saving pops the page that produced the result, and revision lets list views reload.
        if (pages.isNotEmpty()) back()
        revision++
        notice = result.text("message", "Saved")
    }
}
