// The stand-in for the onjobs API server, which can't be had here: a small in-memory server on
// 127.0.0.1 that serves /api/v1 as Api calls it. The tests and the README's start command (StartTest)
// start it in-process. Its routes are the operations of src/main/assets/api-contract.json.
package cloud.norlabex.jobs.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A failure answered as {"message", "errors"} with its HTTP status. */
class Fail(val status: Int, message: String, val errors: JSONObject = JSONObject()) : Exception(message)

/** A file part of a multipart request. */
class Part(val name: String, val filename: String, val mime: String, val bytes: ByteArray)

/** What a route answers: JSON, or a file. */
class Reply(val status: Int = 200, val json: JSONObject = JSONObject(), val file: Part? = null)

/** One operation of the contract, as the stand-in routes it. */
class Route(val method: String, val path: String, val action: String, val permission: String, val fields: List<JSONObject>, val filters: List<String>) {
    private val regex = Regex("^" + path.replace(".", "\\.").replace(Regex("""\{(\w+)\}"""), "([^/]+)") + "$")
    private val names = Regex("""\{(\w+)\}""").findAll(path).map { it.groupValues[1] }.toList()
    /** Literal segments count first, so /bank/tags/rename wins over /bank/{id}/promote. */
    val literals = path.split('/').count { it.isNotEmpty() && !it.startsWith('{') }
    fun match(p: String): Map<String, String>? = regex.find(p)?.groupValues?.drop(1)?.let { values ->
        names.zip(values.map { URLDecoder.decode(it, "UTF-8") }).toMap()
    }
}

/** One request, with the signed-in user and consultancy once checked. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val files: Map<String, Part>) {
    lateinit var route: Route
    var args: Map<String, String> = emptyMap()
    var user: JSONObject? = null
    var tenant: Long = 0
    var platformView = false
    var token = ""
    val me: JSONObject get() = user ?: throw Fail(401, "Unauthenticated.")
    fun arg(name: String) = args[name].orEmpty()
    fun q(name: String) = query[name].orEmpty()
}

object StandInServer {
    private val lock = Any()
    private var server: HttpServer? = null
    private val log = mutableListOf<String>()
    internal val db = StandInData()
    private val routes: List<Route> by lazy {
        val file = File(System.getProperty("onjobs.contract") ?: "src/main/assets/api-contract.json")
        val all = JSONArray(file.readText())
        (0 until all.length()).map { all.getJSONObject(it) }.map { j ->
            Route(j.getString("method"), j.getString("path"), j.optString("action"), j.optString("permission"),
                rowsOf(j.optJSONArray("fields")), stringsOf(j.optJSONArray("filters")))
        }.sortedByDescending { it.literals }
    }

    private val failures = mutableMapOf<String, Int>()

    /** The next request "METHOD /path" (e.g. "GET /reports/dashboard") answers [status] once, for error paths. */
    fun failNext(request: String, status: Int) = synchronized(lock) { failures[request] = status }

    /** Requests handled so far, "METHOD /api/v1/path", in order. */
    val handled: List<String> get() = synchronized(lock) { log.toList() }

    /** Starts once on a free port of 127.0.0.1 and returns its base URL; Api appends /api/v1. */
    fun start(): String = synchronized(lock) {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> serve(exchange) }
            it.executor = Executors.newCachedThreadPool { task -> Thread(task, "stand-in").apply { isDaemon = true } }
            it.start()
            server = it
            db.seed()
        }
        "http://127.0.0.1:${running.address.port}"
    }

    /** Drops all data, sessions, the outbox and the request log, and seeds again. */
    fun reset() = synchronized(lock) { db.seed(); log.clear(); failures.clear() }

    /** The last code sent to [mobile] through the WhatsApp outbox. */
    fun lastCode(mobile: String): String? = synchronized(lock) { db.outbox.lastOrNull { it.optString("mobile") == mobile && it.has("code") }?.optString("code") }

    /** A session token for the user with [mobile], as a sign-in gives it. */
    fun token(mobile: String): String = synchronized(lock) {
        db.signIn(db.table("users").firstOrNull { it.optString("mobile") == mobile } ?: error("No user has the mobile $mobile"), "test")
    }

    /** Copies of the rows kept in [collection], e.g. rows("jobs"). */
    fun rows(collection: String): List<JSONObject> = synchronized(lock) { db.table(collection).map { JSONObject(it.toString()) } }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val path = uri.rawPath.removePrefix("/api/v1")
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val raw = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val files = mutableMapOf<String, Part>()
            val body = if (type.startsWith("multipart/")) multipart(raw, type.substringAfter("boundary=").trim('"'), files)
            else runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject())
            val call = Call(exchange.requestMethod, path, query, body, files)
            synchronized(lock) {
                log += "${call.method} /api/v1$path"
                failures.remove("${call.method} $path")?.let { throw Fail(it, "The server could not answer this time ($it).") }
                dispatch(call, exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim(),
                    exchange.requestHeaders.getFirst("X-Tenant-Id"), exchange.requestHeaders.getFirst("X-Platform-View") == "1")
            }
        } catch (fail: Fail) {
            Reply(fail.status, JSONObject().put("message", fail.message).apply { if (fail.errors.length() > 0) put("errors", fail.errors) })
        } catch (e: Exception) {
            Reply(500, JSONObject().put("message", "Server error: ${e.message}"))
        }
        val bytes = reply.file?.bytes ?: reply.json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.file?.mime ?: "application/json")
        reply.file?.let { exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"${it.filename}\"") }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(call: Call, token: String, tenant: String?, platformView: Boolean): Reply {
        val candidates = routes.filter { it.match(call.path) != null }
        if (candidates.isEmpty()) throw Fail(404, "Not found.")
        call.route = candidates.firstOrNull { it.method == call.method } ?: throw Fail(405, "Method not allowed.")
        call.args = call.route.match(call.path)!!
        call.token = token
        val open = call.path.startsWith("/public/") || call.path.startsWith("/auth/")
        if (!open) call.user = db.sessions[token]?.let { id -> db.find("users", id) } ?: throw Fail(401, "Unauthenticated.")
        val system = listOf("/auth/", "/public/", "/candidate/", "/platform/", "/setup/", "/me", "/consultancies").any(call.path::startsWith)
        if (call.path.startsWith("/platform/") && !call.me.optBoolean("is_platform_admin")) throw Fail(403, "Only platform administrators can do that.")
        if (!open && !system) {
            call.tenant = tenant?.toLongOrNull() ?: throw Fail(403, "Choose a consultancy first.")
            call.platformView = platformView && call.me.optBoolean("is_platform_admin")
            if (!call.platformView && db.member(call.me, call.tenant) == null) throw Fail(403, "You are not a member of this consultancy.")
            val consultancy = db.find("consultancies", call.tenant) ?: throw Fail(404, "No such consultancy.")
            if (consultancy.optString("status") == "suspended" && !call.platformView) throw Fail(403, "This consultancy is suspended.")
            if (!db.can(call, call.route.permission)) throw Fail(403, "You do not have permission to do that.")
        }
        return StandInRoutes.handle(call)
    }

    /** Reads multipart/form-data: files into [files], fields (tags[0], contact[name]) back into JSON. */
    private fun multipart(raw: ByteArray, boundary: String, files: MutableMap<String, Part>): JSONObject {
        val body = JSONObject()
        val text = String(raw, Charsets.ISO_8859_1)
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename != null) {
                val mime = Regex("(?i)Content-Type: *([^\r\n]+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
                files[name] = Part(name, filename, mime, content.toByteArray(Charsets.ISO_8859_1))
            } else {
                val value = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                val keys = listOf(name.substringBefore('[')) + Regex("""\[([^\]]*)\]""").findAll(name).map { it.groupValues[1] }
                var target: Any = body
                keys.forEachIndexed { index, key ->
                    val last = index == keys.lastIndex
                    val next = if (last) value else if (keys[index + 1].toIntOrNull() != null) JSONArray() else JSONObject()
                    target = when (val at = target) {
                        is JSONObject -> if (last) at.put(key, value) else at.opt(key) ?: next.also { at.put(key, it) }
                        is JSONArray -> if (last) at.put(key.toInt(), value) else at.opt(key.toInt()) ?: next.also { at.put(key.toInt(), it) }
                        else -> at
                    }
                }
            }
        }
        return body
    }

}

internal fun rowsOf(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
internal fun stringsOf(array: JSONArray?): List<String> = if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }
