/*
 * Runs HTTP calls to the backend on the IO dispatcher. request sends a JSON or multipart body and
 * returns the reply as a JSONObject, while download buffers a binary reply of at most 60 MiB into
 * a Download. Both build their Request through build, which adds /api/v1 and the query, and picks
 * the bearer and tenant headers by route. A non-2xx reply becomes an ApiFailure, and a 401 calls
 * onUnauthorized only if the session still holds the token that was used.
 */
package cloud.norlabex.jobs

import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(
    private val session: Session,
    private val base: String = "https://api.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Runs on the IO dispatcher, inside request, and only after a 401 for the session's current
     * token.
     */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * The credentials are read when the call is made, so the 401 check can compare them with a
     * session token that may have changed while the call was in flight.
     */
    suspend fun request(
        method: String,
        path: String,
        body: JSONObject = JSONObject(),
        query: Map<String, String> = emptyMap(),
        files: List<Upload> = emptyList(),
        credentials: Credentials = session.credentials()
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = build(method, path, body, query, files, credentials)
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A body that is not an object is handled in two ways: a top-level array is wrapped,
            // so "[1,2]" becomes {"data":[1,2]}, and anything else, including an empty body,
            // becomes an empty object.
            val json = runCatching { JSONObject(raw) }.getOrElse {
                runCatching { JSONObject().put("data", JSONArray(raw)) }.getOrElse { JSONObject() }
            }
            if (!response.isSuccessful) {
                // Never let an older in-flight request clear a newer session.
                if (response.code == 401 && credentials.token == session.token) onUnauthorized?.invoke()
                // When the body has no message, the text falls back to a generic one with the
                // status, e.g. "(500)".
                throw ApiFailure(
                    response.code,
                    json.text("message", "The request could not be completed (${response.code})."),
                    json.obj("errors")
                )
            }
            json
        }
    }

    suspend fun download(path: String, credentials: Credentials = session.credentials()): Download =
        withContext(Dispatchers.IO) {
            val request = build("GET", path, JSONObject(), emptyMap(), emptyList(), credentials)
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw ApiFailure(response.code, "The file could not be opened (${response.code}).")
                val body = response.body ?: throw IllegalStateException("The file is empty")
                // A declared length over 60 MiB (62,914,560 bytes) is refused before reading. An
                // unknown length is -1, so it passes here and the loop enforces the cap.
                if (body.contentLength() > 60L * 1024L * 1024L) throw IllegalArgumentException("This file is too large to open in the app")
                val stream = body.byteStream()
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    // The check runs before each write, so the buffer never exceeds the cap even
                    // when Content-Length is missing or wrong.
                    if (output.size() + read > 60L * 1024L * 1024L) throw IllegalArgumentException("This file is too large to open in the app")
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                // Parameters are dropped, so "application/pdf; charset=x" gives "application/pdf".
                val type = response.header("Content-Type").orEmpty().substringBefore(';')
                // The name comes from the first source that works: the Content-Disposition
                // filename, then the last path segment if it contains a dot, then "onjobs" with an
                // extension from the MIME type or "bin". For example, "/files/12" served as
                // image/png gives "onjobs.png".
                val name = Regex("filename=\"?([^\";]+)").find(response.header("Content-Disposition").orEmpty())
                    ?.groupValues?.get(1)
                    ?: path.substringAfterLast('/').takeIf { it.contains('.') }
                    ?: "onjobs.${MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"}"
                Download(bytes, name, type)
            }
        }

    private fun build(
        method: String,
        path: String,
        body: JSONObject,
        query: Map<String, String>,
        files: List<Upload>,
        auth: Credentials
    ): Request {
        // Paths that are not absolute, or that start with "//", throw IllegalArgumentException.
        require(path.startsWith("/") && !path.startsWith("//"))
        val url = "$base/api/v1$path".toHttpUrl().newBuilder().apply {
            // Blank values are left out rather than sent as empty parameters.
            query.filterValues { it.isNotBlank() }.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        // Routes that are sent without the tenant header.
        val systemRoute = listOf("/auth/", "/public/", "/candidate/", "/platform/", "/setup/", "/me", "/consultancies").any(path::startsWith)
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-App-Version", "1.1.5-preview")
            .apply {
                // The token is never sent to /public/ routes, nor to /auth/ routes but the logout
                // that revokes it.
                if (auth.token.isNotBlank() && !path.startsWith("/public/") && (!path.startsWith("/auth/") || path == "/auth/logout")) {
                    header("Authorization", "Bearer ${auth.token}")
                }
                // X-Platform-View is only ever sent together with X-Tenant-Id, and neither is sent
                // on system routes.
                auth.tenant?.takeIf { !systemRoute }?.let {
                    header("X-Tenant-Id", it)
                    if (auth.platformView) header("X-Platform-View", "1")
                }
            }
        // GET sends no body. Without files the JSON goes as is, and with files its fields are
        // flattened into form parts next to each upload.
        val requestBody = if (method == "GET") null
        else if (files.isEmpty()) body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        else MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            body.keysList().forEach { addPart(this, it, body.opt(it)) }
            files.forEach { addFormDataPart(it.field, it.name, it.bytes.toRequestBody(it.mime.toMediaType())) }
        }.build()
        return request.method(method, requestBody).build()
    }

    /**
     * Flattens JSON into form fields with bracketed names. For example, {"a":{"b":[true,null]}}
     * gives a[b][0]=1, and the null is skipped, so a[b][1] is absent.
     */
    private fun addPart(builder: MultipartBody.Builder, name: String, value: Any?) {
        if (value == null || value == JSONObject.NULL) return
        when (value) {
            is JSONObject -> value.keysList().forEach { key -> addPart(builder, "$name[$key]", value.opt(key)) }
            is JSONArray -> for (index in 0 until value.length()) addPart(builder, "$name[$index]", value.opt(index))
            is Boolean -> builder.addFormDataPart(name, if (value) "1" else "0")
            else -> builder.addFormDataPart(name, value.toString())
        }
    }
}
