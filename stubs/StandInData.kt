// Data of the onjobs stand-in server (stubs/): tables kept in memory, the seed, sessions, the
// WhatsApp outbox, uploaded files, and the generic collection work (list, show, store, update,
// remove) that the contract's index/show/store/update/destroy operations get.
package cloud.norlabex.jobs.standin

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StandInData {
    val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val ids = mutableMapOf<String, Long>()
    val sessions = mutableMapOf<String, Long>()
    val outbox = mutableListOf<JSONObject>()
    val codes = mutableMapOf<String, String>()
    val files = mutableMapOf<String, Part>()
    /** Claimed bank leads: "source:id" to the user id and the time of the claim. */
    val claims = mutableMapOf<String, Pair<Long, Long>>()

    fun table(name: String) = tables.getOrPut(name) { mutableListOf() }
    fun find(name: String, id: Any?) = table(name).firstOrNull { it.optString("id") == id.toString() }
    fun insert(name: String, row: JSONObject): JSONObject {
        val id = (ids[name] ?: 0) + 1
        ids[name] = id
        table(name) += row.put("id", id).apply { if (!has("created_at")) put("created_at", now()) }
        return row
    }

    fun member(user: JSONObject, tenant: Long) = table("members").firstOrNull {
        it.optLong("user_id") == user.optLong("id") && it.optLong("tenant_id") == tenant && it.optString("status", "active") == "active"
    }

    fun permissions(user: JSONObject, tenant: Long, platformView: Boolean = false): List<String> {
        val member = member(user, tenant)
        if (platformView || member?.optBoolean("is_owner") == true) return listOf("*")
        return stringsOf(find("roles", member?.optLong("role_id"))?.optJSONArray("permissions"))
    }

    fun can(call: Call, permission: String) = permission.isBlank() || permissions(call.me, call.tenant, call.platformView).let { "*" in it || permission in it }

    fun signIn(user: JSONObject, device: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.optLong("id")
        insert("access-log", JSONObject().put("user_id", user.optLong("id")).put("name", user.optString("name")).put("device_name", device)
            .put("tenant_id", user.optLong("current_tenant_id")))
        return token
    }

    fun send(mobile: String, message: String, code: String? = null) {
        val entry = JSONObject().put("mobile", mobile).put("message", message).put("sent_at", now()).apply { if (code != null) put("code", code) }
        outbox += entry
    }

    fun code(mobile: String): String {
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes[mobile] = code
        send(mobile, "$code is your onjobs sign-in code.", code)
        return code
    }

    fun audit(call: Call, action: String, subject: String, row: JSONObject) {
        if (call.tenant == 0L) return
        insert("audit-logs", JSONObject().put("tenant_id", call.tenant).put("user_id", call.me.optLong("id")).put("user_name", call.me.optString("name"))
            .put("action", action).put("subject", subject).put("subject_id", row.opt("id")).put("title", name(row)))
    }

    // ---- generic collections ----------------------------------------------------------------

    /** The table, parent link and parent argument of a route path, e.g. /employers/{id}/contacts -> contacts, employer_id, id. */
    fun collection(path: String): Triple<String, String?, String?> {
        val base = if (path.endsWith("}")) path.substringBeforeLast('/') else path
        val params = Regex("""\{(\w+)\}""").findAll(base).toList()
        if (params.isEmpty()) return Triple(base.trim('/'), null, null)
        val last = params.last()
        val parent = base.substring(0, last.range.first).trimEnd('/').substringAfterLast('/').removeSuffix("s") + "_id"
        return Triple(base.substring(last.range.last + 1).trim('/'), parent, last.groupValues[1])
    }

    fun scoped(call: Call, path: String = call.route.path): List<JSONObject> {
        val (name, parent, arg) = collection(path)
        return table(name).filter { row ->
            (call.tenant == 0L || row.optLong("tenant_id") == call.tenant) && (parent == null || row.optString(parent) == call.arg(arg!!))
        }
    }

    /** The record a path names by its last {param}: /jobs/{id}/close names the job. */
    fun record(call: Call): JSONObject {
        val path = call.route.path.substring(0, call.route.path.lastIndexOf('}') + 1)
        val id = call.args.values.last()
        return scoped(call, path).firstOrNull { it.optString("id") == id } ?: throw Fail(404, "Not found.")
    }

    fun index(call: Call, rows: List<JSONObject>): Reply {
        val q = call.q("q").trim().lowercase()
        val shown = rows.map { present(collection(call.route.path).first, it) }.filter { row ->
            (q.isEmpty() || row.keys().asSequence().any { row.opt(it) is String && row.optString(it).lowercase().contains(q) }) &&
                call.route.filters.filter { it != "q" && call.q(it).isNotBlank() }.all { matches(row, it, call.q(it)) }
        }.sortedByDescending { it.optLong("id") }
        return page(call, shown)
    }

    fun page(call: Call, rows: List<JSONObject>): Reply {
        val size = call.q("per_page").toIntOrNull()?.coerceIn(1, 100) ?: 20
        val last = maxOf(1, (rows.size + size - 1) / size)
        val number = (call.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        val meta = JSONObject().put("current_page", number).put("last_page", last).put("per_page", size).put("total", rows.size)
        return Reply(json = JSONObject().put("data", JSONArray(rows.drop((number - 1) * size).take(size))).put("meta", meta))
    }

    /** A filter matches equal text, an entry of an array (or of its plural key), or a due window. */
    fun matches(row: JSONObject, key: String, value: String): Boolean {
        if (key == "due") {
            val date = row.optString(if (row.has("next_call_at")) "next_call_at" else "due_at").take(10)
            val today = LocalDate.now().toString()
            return when (value) {
                "overdue" -> date.isNotEmpty() && date < today
                "today" -> date == today
                "week" -> date.isNotEmpty() && date <= LocalDate.now().plusDays(7).toString()
                "never" -> row.optInt("calls_count") == 0
                else -> true
            }
        }
        val at = row.opt(key) ?: row.opt(key + "s")
        return if (at is JSONArray) stringsOf(at).any { it.equals(value, true) } else at?.toString().equals(value, true)
    }

    /** Checks a body against the route's fields: required, options, numbers, relations. */
    fun validate(call: Call, partial: Boolean = false): JSONObject {
        val errors = JSONObject()
        for (field in call.route.fields) {
            val key = field.optString("key")
            if ('.' in key) continue
            val label = key.replace("_id", "").replace('_', ' ')
            val type = field.optString("type", "text")
            val value = call.body.opt(key)
            val blank = value == null || value == JSONObject.NULL || value.toString().isBlank() || (value is JSONArray && value.length() == 0)
            if (type == "file") {
                if (field.optBoolean("required") && call.files[key] == null) errors.put(key, JSONArray().put("The $label file is required."))
                continue
            }
            if (blank) {
                if (field.optBoolean("required") && type != "boolean" && !(partial && !call.body.has(key))) errors.put(key, JSONArray().put("The $label field is required."))
                continue
            }
            val options = stringsOf(field.optJSONArray("options"))
            val message = when {
                options.isNotEmpty() && value.toString() !in options -> "The selected $label is invalid."
                type == "integer" && value.toString().toLongOrNull() == null -> "The $label must be a whole number."
                type == "number" && value.toString().toDoubleOrNull() == null -> "The $label must be a number."
                type == "email" && !value.toString().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "The $label must be a valid email address."
                key.endsWith("_id") && relations[key] != null && table(relations[key]!!).none { it.optString("id") == value.toString() && (call.tenant == 0L || it.optLong("tenant_id") == call.tenant) } -> "The selected $label is invalid."
                else -> null
            }
            if (message != null) errors.put(key, JSONArray().put(message))
        }
        if (errors.length() > 0) throw Fail(422, errors.getJSONArray(errors.keys().next()).getString(0), errors)
        // Only the route's own fields are kept, typed as the contract says.
        val clean = JSONObject()
        for (field in call.route.fields) {
            val key = field.optString("key")
            if ('.' in key || !call.body.has(key) || field.optString("type") == "file") continue
            val value = call.body.get(key)
            clean.put(key, when {
                value == JSONObject.NULL -> JSONObject.NULL
                field.optString("type") == "integer" -> value.toString().toLongOrNull() ?: JSONObject.NULL
                field.optString("type") == "number" -> value.toString().toDoubleOrNull() ?: JSONObject.NULL
                field.optString("type") == "boolean" -> value == true || value.toString() == "1" || value.toString() == "true"
                else -> value
            })
        }
        return clean
    }

    fun store(call: Call, extra: JSONObject = JSONObject()): JSONObject {
        val (name, parent, arg) = collection(call.route.path)
        if (parent != null) record(call)
        val row = validate(call)
        // Values the route works out itself fill in what the body leaves out.
        extra.keys().forEach { if (!row.has(it) || row.isNull(it)) row.put(it, extra.get(it)) }
        if (call.tenant != 0L) row.put("tenant_id", call.tenant)
        if (parent != null) row.put(parent, call.arg(arg!!).toLongOrNull() ?: call.arg(arg))
        row.put("user_id", call.me.optLong("id"))
        insert(name, row)
        audit(call, "created", name, row)
        return row
    }

    fun update(call: Call, row: JSONObject): JSONObject {
        val changes = validate(call, partial = true)
        changes.keys().forEach { row.put(it, changes.get(it)) }
        row.put("updated_at", now())
        audit(call, "updated", collection(call.route.path).first, row)
        return row
    }

    fun destroy(call: Call, row: JSONObject) {
        table(collection(call.route.path).first).remove(row)
        audit(call, "removed", collection(call.route.path).first, row)
    }

    // ---- presentation: the keys each screen reads, computed from the data ----------------------

    fun present(name: String, source: JSONObject): JSONObject {
        val row = JSONObject(source.toString())
        row.remove("aadhaar_hash"); row.remove("password")
        val employer = find("employers", row.opt("employer_id"))
        val job = find("jobs", row.opt("job_id"))
        val seeker = find("jobseekers", row.opt("jobseeker_id"))
        when (name) {
            "jobs" -> {
                val owner = employer ?: JSONObject()
                row.put("employer", JSONObject().put("id", owner.opt("id")).put("name", owner.optString("name")))
                    .put("client_name", owner.optString("name")).put("location", row.optString("city"))
                    .put("min_exp", row.optInt("min_experience_months") / 12.0).put("min_salary", row.opt("min_ctc")).put("max_salary", row.opt("max_ctc"))
                    .put("vacancies", row.opt("openings"))
                    .put("applications_count", table("applications").count { it.optLong("job_id") == row.optLong("id") })
                row.put("skills", JSONArray(rowsOf(row.optJSONArray("skills")).map { JSONObject(it.toString()).put("name", master(it.opt("skill_id"))) }))
            }
            "jobseekers" -> {
                val months = row.optInt("total_experience_months")
                row.put("name", name(row)).put("full_name", name(row)).put("location", row.optString("city"))
                    .put("total_experience", months / 12.0).put("experience_level", if (months < 12) "fresher" else if (months < 60) "experienced" else "senior")
                    .put("qualification", master(row.opt("highest_qualification_id"))).put("source", master(row.opt("source_id")))
                    .put("current_company_name", row.optString("current_employer")).put("current_salary", row.opt("current_ctc")).put("expected_salary", row.opt("expected_ctc"))
                    .put("skills", JSONArray(stringsOf(row.optJSONArray("skill_ids")).map { master(it) }))
                    .put("resumes", JSONArray(table("resumes").filter { it.optLong("jobseeker_id") == row.optLong("id") }.map { present("resumes", it) }))
                    .put("stages", JSONArray(table("applications").filter { it.optLong("jobseeker_id") == row.optLong("id") }.map { it.optString("stage") }))
            }
            "employers" -> {
                val contacts = table("contacts").filter { it.optLong("employer_id") == row.optLong("id") }
                row.put("industry", master(row.opt("industry_id"))).put("contacts", JSONArray(contacts))
                    .put("contact_person", contacts.firstOrNull()?.optString("name").orEmpty())
                    .put("mobile", contacts.firstOrNull()?.optString("mobile")?.ifBlank { null } ?: row.optString("phone"))
                    .put("gst_number", row.optString("gstin"))
                    .put("open_jobs", table("jobs").count { it.optLong("employer_id") == row.optLong("id") && it.optString("status") == "open" })
            }
            "applications", "interviews", "placements" -> {
                val application = if (name == "applications") row else find("applications", row.opt("application_id")) ?: JSONObject()
                val s = seeker ?: find("jobseekers", application.opt("jobseeker_id")) ?: JSONObject()
                val j = job ?: find("jobs", application.opt("job_id")) ?: JSONObject()
                row.put("job", JSONObject().put("id", j.opt("id")).put("title", j.optString("title")))
                    .put("jobseeker", JSONObject().put("id", s.opt("id")).put("first_name", s.optString("first_name")).put("last_name", s.optString("last_name")))
                row.put("candidate_name", name(s)).put("job_title", j.optString("title"))
                    .put("client_name", find("employers", j.opt("employer_id"))?.optString("name").orEmpty())
                    .put("company", s.optString("current_employer")).put("subject_name", name(s)).put("can_view_details", true)
                if (name != "interviews") row.put("title", "${name(s)} for ${j.optString("title")}")
                if (name == "applications") row.put("interviews", JSONArray(table("interviews").filter { it.optLong("application_id") == row.optLong("id") }))
                if (name == "placements") row.put("fee_amount", row.optDouble("ctc", 0.0) * row.optDouble("fee_percent", 0.0) / 100)
            }
            "invoices" -> {
                val paid = table("receipts").filter { it.optLong("invoice_id") == row.optLong("id") }.sumOf { it.optDouble("amount", 0.0) }
                row.put("title", row.optString("number")).put("employer_name", employer?.optString("name").orEmpty()).put("paid", paid).put("balance", row.optDouble("total", 0.0) - paid)
            }
            "receipts" -> row.put("invoice_number", find("invoices", row.opt("invoice_id"))?.optString("number").orEmpty())
            "resumes" -> row.put("url", "${StandInServer.start()}/api/v1/jobseekers/${row.opt("jobseeker_id")}/resumes/${row.opt("id")}/file")
            "share-links" -> row.put("url", "https://app.example/l/${row.optString("token")}").put("job_title", job?.optString("title").orEmpty())
            "wall", "masters/requests", "follow-ups" -> row.put("author_name", find("users", row.opt("user_id"))?.optString("name").orEmpty())
            "network/shares/mine" -> row.put("job_title", job?.optString("title").orEmpty())
                .put("requests", table("network/requests").count { it.optLong("share_id") == row.optLong("id") })
            "telephony/calls" -> row.put("has_recording", files.containsKey("telephony/calls:${row.opt("id")}"))
        }
        // Rows with no name of their own are titled by what they are about.
        if (name(row).isBlank()) listOf("purpose", "body", "partner_name", "job_title", "reference", "notes", "category")
            .firstOrNull { row.optString(it).isNotBlank() }?.let { row.put("title", row.optString(it).lines().first().take(80)) }
        return row
    }

    fun master(id: Any?): String = find("masters", id)?.optString("name").orEmpty()

    fun name(row: JSONObject): String = listOf("name", "title", "company_name").firstNotNullOfOrNull { row.optString(it).ifBlank { null } }
        ?: listOf(row.optString("first_name"), row.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        val relations = mapOf("employer_id" to "employers", "job_id" to "jobs", "jobseeker_id" to "jobseekers", "application_id" to "applications",
            "placement_id" to "placements", "invoice_id" to "invoices", "role_id" to "roles", "highest_qualification_id" to "masters",
            "source_id" to "masters", "industry_id" to "masters", "rejection_reason_id" to "masters")
        val stages = listOf("sourced", "shortlisted", "submitted", "interview", "selected", "offered", "joined", "rejected", "dropped")
        val everything = listOf("jobs.view", "jobs.manage", "jobseekers.view", "jobseekers.manage", "pipeline.view", "pipeline.manage",
            "employers.view", "employers.manage", "placements.view", "placements.manage", "billing.view", "billing.manage",
            "network.view", "network.manage", "reports.view", "settings.manage", "wall.view", "wall.post")
        fun now(): String = LocalDateTime.now().withNano(0).toString()
        fun day(offset: Long): String = LocalDate.now().plusDays(offset).toString()
        fun at(offset: Long, hour: Int): String = LocalDate.now().plusDays(offset).atTime(hour, 0).toString()
        fun month(): String = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyy-MM"))
        fun hash(aadhaar: String): String = MessageDigest.getInstance("SHA-256").digest("onjobs:$aadhaar".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // ---- seed ---------------------------------------------------------------------------------

    fun seed() {
        tables.clear(); ids.clear(); sessions.clear(); outbox.clear(); codes.clear(); files.clear(); claims.clear()
        fun j(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
        val asha = insert("users", j("name" to "Asha Rao", "mobile" to "9876543210", "email" to "owner@acme.example", "password" to "secret123", "is_platform_admin" to false, "current_tenant_id" to 1))
        insert("users", j("name" to "Platform Admin", "mobile" to "9000000001", "email" to "admin@onjobs.example", "password" to "secret123", "is_platform_admin" to true, "current_tenant_id" to null))
        val candidate = insert("users", j("name" to "Kiran Patil", "mobile" to "9000000002", "email" to "kiran@mail.example", "password" to "secret123", "is_platform_admin" to false, "current_tenant_id" to null))
        val ravi = insert("users", j("name" to "Ravi Kumar", "mobile" to "9000000003", "email" to "ravi@acme.example", "password" to "secret123", "is_platform_admin" to false, "current_tenant_id" to 1))
        val meera = insert("users", j("name" to "Meera Shah", "mobile" to "9000000004", "email" to "meera@gamma.example", "password" to "secret123", "is_platform_admin" to false, "current_tenant_id" to 3))
        for ((name, slug, network) in listOf(Triple("Acme Staffing", "acme-staffing", true), Triple("Beta Talent", "beta-talent", false), Triple("Gamma Hiring", "gamma-hiring", true))) {
            insert("consultancies", j("name" to name, "slug" to slug, "city" to "Pune", "phone" to "020 4000 1000", "email" to "hello@$slug.example",
                "about" to "$name places people with growing companies.", "gstin" to "", "network_enabled" to network, "status" to "active", "plan" to "growth",
                "currency_symbol" to "Rs", "default_fee_value" to 8.33, "invoice_prefix" to slug.filter(Char::isLetter).take(4).uppercase() + "-", "gst_percent" to 18.0, "call_tracking" to false))
        }
        for (tenant in 1L..3L) {
            if (tenant == 1L) insert("roles", j("tenant_id" to tenant, "name" to "Accounts", "permissions" to JSONArray(listOf("billing.view", "billing.manage", "placements.view", "reports.view"))))
            insert("roles", j("tenant_id" to tenant, "name" to "Recruiter", "permissions" to JSONArray(listOf("jobs.view", "jobs.manage", "jobseekers.view", "jobseekers.manage", "pipeline.view", "pipeline.manage", "employers.view", "reports.view", "wall.view", "wall.post"))))
            seedMasters(tenant)
        }
        val recruiter = { tenant: Long -> table("roles").first { it.optLong("tenant_id") == tenant && it.optString("name") == "Recruiter" }.optLong("id") }
        insert("members", j("tenant_id" to 1, "user_id" to asha.optLong("id"), "role_id" to null, "is_owner" to true, "status" to "active"))
        insert("members", j("tenant_id" to 2, "user_id" to asha.optLong("id"), "role_id" to recruiter(2), "is_owner" to false, "status" to "active"))
        insert("members", j("tenant_id" to 1, "user_id" to ravi.optLong("id"), "role_id" to recruiter(1), "is_owner" to false, "status" to "active"))
        insert("members", j("tenant_id" to 3, "user_id" to meera.optLong("id"), "role_id" to null, "is_owner" to true, "status" to "active"))
        insert("candidates", j("user_id" to candidate.optLong("id"), "first_name" to "Kiran", "last_name" to "Patil", "email" to "kiran@mail.example", "city" to "Pune",
            "aadhaar_last4" to "9012", "aadhaar_hash" to hash("123456789012")))

        fun m(tenant: Long, type: String, name: String) = table("masters").first { it.optLong("tenant_id") == tenant && it.optString("type") == type && it.optString("name") == name }.optLong("id")
        val t = 1L
        val employers = listOf(
            j("name" to "Nimbus Logistics", "industry_id" to m(t, "industry", "Logistics"), "city" to "Pune", "phone" to "9822000001", "email" to "hr@nimbus.example", "status" to "active", "default_fee_value" to 8.33, "credit_days" to 30, "replacement_days" to 90, "code" to "NIM"),
            j("name" to "Orchid Hospitals", "industry_id" to m(t, "industry", "Healthcare"), "city" to "Mumbai", "phone" to "9822000002", "email" to "talent@orchid.example", "status" to "active", "default_fee_value" to 10.0, "credit_days" to 45, "replacement_days" to 60, "code" to "ORC"),
            j("name" to "Sahyadri Foods", "industry_id" to m(t, "industry", "Manufacturing"), "city" to "Nashik", "phone" to "9822000003", "status" to "prospect", "default_fee_value" to 8.33, "next_call_at" to day(0)),
        ).map { insert("employers", it.put("tenant_id", t).put("user_id", 1)) }
        insert("contacts", j("tenant_id" to t, "employer_id" to employers[0].optLong("id"), "name" to "Vikram Joshi", "position" to "HR Manager", "mobile" to "9822100001", "email" to "vikram@nimbus.example"))
        insert("contacts", j("tenant_id" to t, "employer_id" to employers[1].optLong("id"), "name" to "Neha Kulkarni", "position" to "Talent Lead", "mobile" to "9822100002"))
        val skill = { name: String -> j("skill_id" to m(t, "skill", name), "is_mandatory" to true) }
        val jobs = listOf(
            j("employer_id" to employers[0].optLong("id"), "title" to "Warehouse Supervisor", "city" to "Pune", "openings" to 2, "job_type" to "full_time", "work_mode" to "onsite", "priority" to "high", "gender_preference" to "any", "min_experience_months" to 24, "max_experience_months" to 72, "min_ctc" to 300000.0, "max_ctc" to 450000.0, "description" to "Run the night shift of a 40,000 sq ft warehouse.", "status" to "open", "skills" to JSONArray(listOf(skill("Inventory"), skill("Excel")))),
            j("employer_id" to employers[1].optLong("id"), "title" to "Staff Nurse", "city" to "Mumbai", "openings" to 5, "job_type" to "full_time", "work_mode" to "onsite", "priority" to "urgent", "gender_preference" to "any", "min_experience_months" to 12, "max_experience_months" to 60, "min_ctc" to 280000.0, "max_ctc" to 400000.0, "description" to "Ward nurses for a 200-bed hospital.", "status" to "open", "skills" to JSONArray(listOf(skill("Patient care")))),
            j("employer_id" to employers[0].optLong("id"), "title" to "Accounts Executive", "city" to "Pune", "openings" to 1, "job_type" to "full_time", "work_mode" to "hybrid", "priority" to "normal", "gender_preference" to "any", "min_experience_months" to 0, "max_experience_months" to 36, "min_ctc" to 250000.0, "max_ctc" to 350000.0, "description" to "Payables and GST filings.", "status" to "open", "skills" to JSONArray(listOf(skill("Tally"), skill("Excel")))),
        ).map { insert("jobs", it.put("tenant_id", t).put("user_id", 1)) }
        val seekers = listOf(
            j("first_name" to "Rahul", "last_name" to "Deshmukh", "mobile" to "9811000001", "whatsapp" to "9811000001", "email" to "rahul@mail.example", "city" to "Pune", "gender" to "male", "current_designation" to "Store Keeper", "current_employer" to "Metro Cargo", "total_experience_months" to 48, "notice_period_days" to 30, "current_ctc" to 280000.0, "expected_ctc" to 360000.0, "highest_qualification_id" to m(t, "qualification", "Graduate"), "source_id" to m(t, "source", "Walk-in"), "skill_ids" to JSONArray(listOf(m(t, "skill", "Inventory"), m(t, "skill", "Excel"))), "status" to "active", "summary" to "Four years in warehouse stores."),
            j("first_name" to "Priya", "last_name" to "Nair", "mobile" to "9811000002", "whatsapp" to "9811000002", "city" to "Mumbai", "gender" to "female", "current_designation" to "Nurse", "current_employer" to "City Clinic", "total_experience_months" to 30, "notice_period_days" to 15, "current_ctc" to 260000.0, "expected_ctc" to 340000.0, "highest_qualification_id" to m(t, "qualification", "Diploma"), "source_id" to m(t, "source", "Referral"), "skill_ids" to JSONArray(listOf(m(t, "skill", "Patient care"))), "status" to "active", "aadhaar_last4" to "0123", "aadhaar_hash" to hash("234567890123")),
            j("first_name" to "Sanjay", "last_name" to "Gupta", "mobile" to "9811000003", "city" to "Pune", "gender" to "male", "current_designation" to "Accountant", "current_employer" to "Gupta Traders", "total_experience_months" to 18, "notice_period_days" to 0, "current_ctc" to 220000.0, "expected_ctc" to 300000.0, "highest_qualification_id" to m(t, "qualification", "Graduate"), "source_id" to m(t, "source", "Job portal"), "skill_ids" to JSONArray(listOf(m(t, "skill", "Tally"))), "status" to "new"),
            j("first_name" to "Anita", "last_name" to "Sharma", "mobile" to "9811000004", "city" to "Nashik", "gender" to "female", "current_designation" to "Supervisor", "total_experience_months" to 72, "notice_period_days" to 60, "highest_qualification_id" to m(t, "qualification", "Graduate"), "skill_ids" to JSONArray(listOf(m(t, "skill", "Inventory"))), "status" to "placed"),
        ).map { insert("jobseekers", it.put("tenant_id", t).put("user_id", 1)) }
        fun apply(job: Int, seeker: Int, stage: String) = insert("applications", j("tenant_id" to t, "job_id" to jobs[job].optLong("id"), "jobseeker_id" to seekers[seeker].optLong("id"), "stage" to stage, "user_id" to 1,
            "history" to JSONArray().put(j("stage" to stage, "at" to now(), "by" to "Asha Rao")), "updated_at" to now()))
        apply(0, 0, "interview"); apply(1, 1, "shortlisted"); apply(2, 2, "sourced")
        val joined = apply(0, 3, "joined")
        insert("interviews", j("tenant_id" to t, "application_id" to 1, "scheduled_at" to at(1, 11), "mode" to "in_person", "location" to "Nimbus Logistics, Chakan", "user_id" to 1))
        val placement = insert("placements", j("tenant_id" to t, "application_id" to joined.optLong("id"), "jobseeker_id" to seekers[3].optLong("id"), "job_id" to jobs[0].optLong("id"), "employer_id" to employers[0].optLong("id"), "joining_date" to day(-20), "ctc" to 420000.0, "fee_percent" to 8.33, "status" to "invoiced", "user_id" to 1))
        val invoice = insert("invoices", j("tenant_id" to t, "employer_id" to employers[0].optLong("id"), "placement_id" to placement.optLong("id"), "number" to "ACME-1", "amount" to 34986.0, "gst" to 6297.48, "total" to 41283.48, "status" to "sent", "issued_on" to day(-15), "due_date" to day(15), "user_id" to 1))
        insert("receipts", j("tenant_id" to t, "invoice_id" to invoice.optLong("id"), "amount" to 20000.0, "received_on" to day(-5), "mode" to "bank", "reference" to "NEFT 4471", "user_id" to 1))
        insert("petty-cash", j("tenant_id" to t, "spent_on" to day(-2), "amount" to 450.0, "direction" to "out", "category" to "travel", "notes" to "Auto to Chakan", "user_id" to 1))
        insert("settlements", j("tenant_id" to t, "partner_name" to "Gamma Hiring", "amount" to 12000.0, "direction" to "payable", "status" to "open", "user_id" to 1))
        insert("follow-ups", j("tenant_id" to t, "purpose" to "Confirm interview slot", "due_at" to at(-1, 10), "subject_name" to "Rahul Deshmukh", "jobseeker_id" to seekers[0].optLong("id"), "status" to "open", "user_id" to 1))
        insert("follow-ups", j("tenant_id" to t, "purpose" to "Ask for the nurse shortlist feedback", "due_at" to at(0, 15), "subject_name" to "Orchid Hospitals", "employer_id" to employers[1].optLong("id"), "status" to "open", "user_id" to 1))
        insert("follow-ups", j("tenant_id" to t, "purpose" to "Send the fee agreement", "due_at" to at(3, 12), "subject_name" to "Sahyadri Foods", "employer_id" to employers[2].optLong("id"), "status" to "open", "user_id" to 1))
        insert("share-links", j("tenant_id" to t, "title" to "Warehouse Supervisor, Pune", "job_id" to jobs[0].optLong("id"), "token" to "wh-sup-pune", "views" to 0, "user_id" to 1))
        insert("wall", j("tenant_id" to t, "body" to "Nimbus needs two supervisors before the festive rush.", "job_id" to jobs[0].optLong("id"), "user_id" to 1))
        insert("templates", j("tenant_id" to t, "name" to "First call", "channel" to "whatsapp", "body" to "Hello {name}, this is Acme Staffing. Are you hiring this month?", "user_id" to 1))
        insert("masters/requests", j("tenant_id" to t, "type" to "skill", "name" to "Forklift", "reason" to "Warehouse roles", "status" to "pending", "user_id" to 1))
        // A month of tracked calls (more than a page), the latest with its recording.
        for (n in 24 downTo 1) insert("telephony/calls", j("tenant_id" to t, "user_id" to 1, "uuid" to "seed-call-$n", "phone" to seekers[n % 4].optString("mobile"), "started_at" to at(-n.toLong(), 9 + n % 8),
            "duration_seconds" to 30 + n * 7, "subject_name" to name(seekers[n % 4])))
        files["telephony/calls:${table("telephony/calls").last().opt("id")}"] = Part("recording", "call-${table("telephony/calls").last().opt("id")}.mp3", "audio/mpeg", "ID3 seeded call audio".toByteArray())
        val leads = listOf(
            j("kind" to "employer", "company_name" to "Pawan Auto Parts", "contact_person" to "Pawan Jain", "mobile" to "9890000001", "industry" to "Manufacturing", "city" to "Pune", "tags" to JSONArray(listOf("MIDC list")), "next_call_at" to at(-2, 11), "calls_count" to 1, "last_call_status" to "callback", "last_called_at" to at(-5, 11)),
            j("kind" to "employer", "company_name" to "Blue Dart Couriers Hub", "contact_person" to "", "mobile" to "9890000002", "industry" to "Logistics", "city" to "Pune", "tags" to JSONArray(listOf("MIDC list")), "next_call_at" to at(0, 12), "calls_count" to 0),
            j("kind" to "employer", "company_name" to "Lotus Pharma", "contact_person" to "Dr. Mehta", "mobile" to "9890000003", "industry" to "Healthcare", "city" to "Mumbai", "tags" to JSONArray(listOf("Pharma")), "calls_count" to 0),
            j("kind" to "employer", "company_name" to "Krishna Textiles", "contact_person" to "Mohan Rao", "mobile" to "9890000004", "industry" to "Manufacturing", "city" to "Nashik", "tags" to JSONArray(), "next_call_at" to at(4, 10), "calls_count" to 2, "last_call_status" to "interested"),
            j("kind" to "employer", "company_name" to "Green Leaf Hotels", "contact_person" to "Sara DSouza", "mobile" to "9890000005", "industry" to "Hospitality", "city" to "Mumbai", "tags" to JSONArray(listOf("Pharma")), "calls_count" to 0),
            j("kind" to "consultant", "company_name" to "Pune Placement Point", "contact_person" to "Ajay More", "mobile" to "9890000006", "industry" to "Staffing", "city" to "Pune", "tags" to JSONArray(listOf("Partners")), "next_call_at" to at(0, 16), "calls_count" to 0),
            j("kind" to "group", "company_name" to "Pune HR Network group", "contact_person" to "", "mobile" to "9890000007", "industry" to "Staffing", "city" to "Pune", "tags" to JSONArray(), "calls_count" to 0),
        ).map { insert("bank", it.put("tenant_id", t).put("user_id", 1)) }
        // Ravi is calling Lotus Pharma right now: a claim by someone else.
        claims["bank:${leads[2].optLong("id")}"] = ravi.optLong("id") to System.currentTimeMillis()
        insert("bank_calls", j("tenant_id" to t, "source" to "bank", "lead_id" to leads[0].optLong("id"), "user_id" to 1, "user_name" to "Asha Rao", "call_status" to "callback", "notes" to "Call after the audit", "called_at" to at(-5, 11)))
        // Gamma Hiring shares a vacancy on the consultant exchange.
        val gammaEmployer = insert("employers", j("tenant_id" to 3, "name" to "Delta Motors", "city" to "Pune", "status" to "active", "user_id" to meera.optLong("id")))
        val gammaJob = insert("jobs", j("tenant_id" to 3, "employer_id" to gammaEmployer.optLong("id"), "title" to "Service Advisor", "city" to "Pune", "openings" to 3, "status" to "open", "min_ctc" to 300000.0, "max_ctc" to 420000.0, "description" to "Front desk of a busy car workshop.", "user_id" to meera.optLong("id")))
        insert("network/shares/mine", j("tenant_id" to 3, "job_id" to gammaJob.optLong("id"), "fee_share_percent" to 50.0, "notes" to "Split 50/50 on joining", "user_id" to meera.optLong("id")))
        insert("network/shares/mine", j("tenant_id" to 1, "job_id" to jobs[1].optLong("id"), "fee_share_percent" to 40.0, "notes" to "Nurses, any city", "user_id" to 1))
        insert("network/requests", j("from_tenant_id" to 3, "to_tenant_id" to 1, "share_id" to 2, "message" to "We have three nurses ready.", "status" to "pending"))
        // Kiran's own candidate record at Beta Talent, found again through the Aadhaar of the portal profile.
        val betaEmployer = insert("employers", j("tenant_id" to 2, "name" to "Sunrise Retail", "city" to "Pune", "status" to "active", "user_id" to 1))
        val betaJob = insert("jobs", j("tenant_id" to 2, "employer_id" to betaEmployer.optLong("id"), "title" to "Store Manager", "city" to "Pune", "openings" to 1, "status" to "open", "user_id" to 1))
        val kiran = insert("jobseekers", j("tenant_id" to 2, "first_name" to "Kiran", "last_name" to "Patil", "mobile" to "9000000002", "city" to "Pune", "status" to "active", "aadhaar_last4" to "9012", "aadhaar_hash" to hash("123456789012"), "user_id" to 1))
        insert("applications", j("tenant_id" to 2, "job_id" to betaJob.optLong("id"), "jobseeker_id" to kiran.optLong("id"), "stage" to "submitted", "user_id" to 1, "updated_at" to now(),
            "history" to JSONArray().put(j("stage" to "submitted", "at" to now(), "by" to "Asha Rao"))))
        insert("collaborations", j("tenant_ids" to JSONArray(listOf(3, 1)), "share_id" to 1, "started_at" to at(-10, 10)))
        for ((subject, row) in listOf("jobs" to jobs[0], "jobseekers" to seekers[0], "employers" to employers[2])) insert("audit-logs", j("tenant_id" to t, "user_id" to 1,
            "user_name" to "Asha Rao", "action" to "created", "subject" to subject, "subject_id" to row.optLong("id"), "title" to name(row)))
    }

    fun seedMasters(tenant: Long) {
        mapOf(
            "industry" to listOf("Logistics", "Healthcare", "Manufacturing", "Hospitality", "Staffing", "IT services"),
            "qualification" to listOf("Below 10th", "12th", "Diploma", "Graduate", "Post graduate"),
            "source" to listOf("Walk-in", "Referral", "Job portal", "Data bank"),
            "skill" to listOf("Inventory", "Excel", "Patient care", "Tally", "Driving", "Customer service", "Java"),
            "designation" to listOf("Warehouse Supervisor", "Staff Nurse", "Accounts Executive", "Sales Executive", "Store Keeper", "Java Developer"),
            "rejection_reason" to listOf("Salary mismatch", "Not reachable", "Failed interview"),
        ).forEach { (type, names) -> names.forEach { insert("masters", JSONObject().put("tenant_id", tenant).put("type", type).put("name", it)) } }
    }
}
