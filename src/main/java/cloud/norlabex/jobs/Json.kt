package cloud.norlabex.jobs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * org.json's optString turns an explicit JSON null into the text "null", so nulls are checked
 * first and get the fallback.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject()

fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key).objects()

/**
 * Elements that are not objects are dropped, so list positions may not match array indices.
 */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else
    (0..<length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else
    (0..<length()).map { optString(it) }

fun JSONObject.keysList(): List<String> = keys().asSequence().toList()

@Throws(JSONException::class)
fun JSONObject.copy(): JSONObject = JSONObject(toString())

fun label(value: String): String {
    val named = mapOf(
        "q" to "Search",
        "ctc" to "CTC",
        "gstin" to "GSTIN",
        "aadhaar" to "Aadhaar",
        "jobseekers" to "Candidates",
        "jobseeker" to "Candidate",
        "otp" to "Verification code",
        "id" to "Reference"
    )[value]
    if (named != null) return named
    // For example, "job_post_id" becomes "job post id", then "Job post".
    val spaced = value.replace(Regex("([a-z])([A-Z])"), "$1 $2").replace('_', ' ').replace('-', ' ')
    return spaced.replace(Regex("\\bid$"), "").trim().replaceFirstChar { it.uppercase() }
}

fun JSONObject.displayName(): String {
    // Order sets priority: the first non-blank key wins.
    listOf("full_name", "name", "title", "company_name", "employer_name", "candidate_name", "tag", "label", "code", "phone", "mobile").forEach {
        val value = text(it)
        if (value.isNotBlank()) return value
    }
    val fullName = listOf(text("first_name"), text("last_name")).filter(String::isNotBlank).joinToString(" ")
    if (fullName.isNotBlank()) return fullName
    // Empty nested objects are skipped so a later key can still supply a name.
    listOf("jobseeker", "candidate", "employer", "job", "user", "consultancy").forEach { key ->
        optJSONObject(key)?.takeIf { it.length() > 0 }?.let { nested -> return nested.displayName() }
    }
    return "Details"
}

@JvmName("labelOf")
fun String.label(): String = label(this)

@JvmName("textOf")
fun text(j: JSONObject, key: String, fallback: String = ""): String = j.text(key, fallback)

@JvmName("objOf")
fun obj(j: JSONObject, key: String): JSONObject = j.obj(key)

@JvmName("rowsOf")
fun rows(j: JSONObject, key: String): List<JSONObject> = j.rows(key)

@JvmName("objectsOf")
fun objects(a: JSONArray?): List<JSONObject> = a.objects()

@JvmName("stringsOf")
fun strings(a: JSONArray?): List<String> = a.strings()

@JvmName("keysListOf")
fun keysList(j: JSONObject): List<String> = j.keysList()

@JvmName("copyOf")
fun copy(j: JSONObject): JSONObject = j.copy()

@JvmName("displayNameOf")
fun displayName(row: JSONObject): String = row.displayName()
