// Routes of the onjobs stand-in server (stubs/) whose work is more than list/show/store/update/
// remove: sign-in and the WhatsApp code, the account and workspace, the dashboard and board, the
// data bank, call tracking, the exchange, the portal, the platform and public pages.
package cloud.norlabex.jobs.standin

import cloud.norlabex.jobs.standin.StandInData.Companion.day
import cloud.norlabex.jobs.standin.StandInData.Companion.everything
import cloud.norlabex.jobs.standin.StandInData.Companion.hash
import cloud.norlabex.jobs.standin.StandInData.Companion.now
import cloud.norlabex.jobs.standin.StandInData.Companion.stages
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StandInRoutes {
    private val db get() = StandInServer.db
    private fun data(value: Any, message: String? = null, status: Int = 200) =
        Reply(status, JSONObject().put("data", value).apply { if (message != null) put("message", message) })
    private fun message(text: String) = Reply(json = JSONObject().put("message", text))
    private fun invalid(key: String, text: String): Nothing = throw Fail(422, text, JSONObject().put(key, JSONArray().put(text)))
    private fun mine(call: Call, name: String) = db.table(name).filter { it.optLong("tenant_id") == call.tenant }
    private fun list(call: Call, rows: List<JSONObject>) = db.page(call, rows)

    private val handlers: Map<String, (Call) -> Reply> = mapOf(
        "POST /auth/otp/request" to { call ->
            val mobile = call.body.optString("mobile").filter(Char::isDigit)
            if (mobile.length != 10) invalid("mobile", "Enter a 10-digit mobile number.")
            db.code(mobile)
            data(JSONObject().put("is_new_account", user(mobile) == null).put("resend_in", 60), "We sent a code on WhatsApp.")
        },
        "POST /auth/otp/verify" to { call ->
            val mobile = call.body.optString("mobile").filter(Char::isDigit)
            if (db.codes[mobile] == null || db.codes[mobile] != call.body.optString("code")) invalid("code", "That code is not right. Check WhatsApp and try again.")
            db.codes.remove(mobile)
            val user = user(mobile) ?: db.insert("users", JSONObject().put("name", "").put("mobile", mobile).put("is_platform_admin", false).put("current_tenant_id", JSONObject.NULL))
            data(JSONObject().put("token", db.signIn(user, call.body.optString("device_name"))).put("user", account(user).getJSONObject("user")))
        },
        "POST /auth/login" to { call ->
            val user = db.table("users").firstOrNull { it.optString("email").equals(call.body.optString("email"), true) && call.body.optString("email").isNotBlank() }
            if (user == null || user.optString("password") != call.body.optString("password")) invalid("email", "These credentials do not match our records.")
            data(JSONObject().put("token", db.signIn(user, call.body.optString("device_name"))).put("user", account(user).getJSONObject("user")))
        },
        "POST /auth/logout" to { call -> db.sessions.remove(call.token); message("Signed out") },
        "GET /me" to { call -> data(account(call.me)) },
        "POST /me/consultancy" to { call ->
            val id = call.body.optLong("tenant_id")
            if (db.member(call.me, id) == null) invalid("tenant_id", "You are not a member of that consultancy.")
            call.me.put("current_tenant_id", id)
            data(account(call.me))
        },
        "POST /consultancies" to { call ->
            val body = db.validate(call)
            val slug = generateSequence(body.optString("name").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')) { it + "-1" }
                .first { s -> db.table("consultancies").none { it.optString("slug") == s } }
            val firm = db.insert("consultancies", body.put("slug", slug).put("status", "active").put("plan", "starter").put("network_enabled", false)
                .put("currency_symbol", "Rs").put("default_fee_value", 8.33).put("invoice_prefix", slug.filter(Char::isLetter).take(4).uppercase() + "-").put("gst_percent", 18.0).put("call_tracking", false))
            val tenant = firm.optLong("id")
            db.insert("roles", JSONObject().put("tenant_id", tenant).put("name", "Recruiter").put("permissions", JSONArray(everything.filter { !it.startsWith("billing") && it != "settings.manage" })))
            db.seedMasters(tenant)
            db.insert("members", JSONObject().put("tenant_id", tenant).put("user_id", call.me.optLong("id")).put("role_id", JSONObject.NULL).put("is_owner", true).put("status", "active"))
            call.me.put("current_tenant_id", tenant)
            data(firm, "Your consultancy is ready.", 201)
        },
        "GET /context" to { call -> data(context(call)) },
        "GET /search" to { call ->
            val q = call.q("q").lowercase()
            val found = listOf("jobs", "jobseekers", "employers").flatMap { name ->
                mine(call, name).map { db.present(name, it) }.filter { q.isNotBlank() && it.toString().lowercase().contains(q) }.map {
                    JSONObject().put("type", name).put("id", it.opt("id")).put("title", db.name(it)).put("subtitle", listOf(it.optString("city"), it.optString("client_name")).filter(String::isNotBlank).joinToString(" · "))
                }
            }
            list(call, found)
        },
        "GET /reports/dashboard" to { call -> data(dashboard(call)) },
        "GET /reports/pipeline" to { call ->
            list(call, mine(call, "jobs").filter { call.q("job_id").isBlank() || it.optString("id") == call.q("job_id") }.map { job ->
                val apps = mine(call, "applications").filter { it.optLong("job_id") == job.optLong("id") }
                JSONObject().put("id", job.opt("id")).put("title", job.optString("title")).put("total", apps.size).apply { stages.forEach { s -> put(s, apps.count { it.optString("stage") == s }) } }
            })
        },
        "GET /reports/placements" to { call ->
            list(call, mine(call, "placements").groupBy { it.optString("joining_date").take(7) }.map { (month, rows) ->
                JSONObject().put("id", month).put("title", month).put("placements", rows.size).put("fees", rows.sumOf { it.optDouble("ctc", 0.0) * it.optDouble("fee_percent", 0.0) / 100 })
            })
        },
        "GET /reports/calls" to { call ->
            list(call, mine(call, "bank_calls").groupBy { it.optString("user_name") }.map { (name, rows) ->
                JSONObject().put("id", name).put("name", name).put("calls", rows.size).put("interested", rows.count { it.optString("call_status") == "interested" })
            })
        },
        "POST /jobs/parse" to { call -> data(parse(call, db.validate(call).optString("raw_requirement"))) },
        "POST /jobs/{id}/close" to { call ->
            val job = db.record(call)
            val body = db.validate(call)
            data(db.present("jobs", job.put("status", body.optString("status")).put("updated_at", now())), "Vacancy ${body.optString("status").replace('_', ' ')}")
        },
        "GET /jobs/{id}/matches" to { call ->
            val job = db.record(call)
            val taken = mine(call, "applications").filter { it.optLong("job_id") == job.optLong("id") }.map { it.optLong("jobseeker_id") }
            list(call, mine(call, "jobseekers").filter { it.optLong("id") !in taken }.map { s -> s to score(job, s) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { (s, score) ->
                JSONObject().put("id", s.opt("id")).put("candidate_name", db.name(s)).put("name", db.name(s)).put("city", s.optString("city")).put("company", s.optString("current_employer")).put("match_score", score)
            })
        },
        "GET /jobseekers/{id}/matches" to { call ->
            val seeker = db.record(call)
            list(call, mine(call, "jobs").filter { it.optString("status") == "open" }.map { j -> j to score(j, seeker) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { (j, score) ->
                JSONObject().put("id", j.opt("id")).put("job_title", j.optString("title")).put("title", j.optString("title")).put("client_name", db.find("employers", j.opt("employer_id"))?.optString("name").orEmpty()).put("city", j.optString("city")).put("match_score", score)
            })
        },
        "GET /jobseekers/{id}/timeline" to { call ->
            val seeker = db.record(call)
            val moves = mine(call, "applications").filter { it.optLong("jobseeker_id") == seeker.optLong("id") }.flatMap { app ->
                val title = db.find("jobs", app.opt("job_id"))?.optString("title").orEmpty()
                rowsOf(app.optJSONArray("history")).map { JSONObject().put("job_title", title).put("stage", it.optString("stage")).put("at", it.optString("at")).put("title", "$title: moved to ${it.optString("stage")} by ${it.optString("by")}") }
            }
            val edits = mine(call, "audit-logs").filter { it.optString("subject") == "jobseekers" && it.optString("subject_id") == seeker.optString("id") }
                .map { JSONObject().put("title", "Profile ${it.optString("action")} by ${it.optString("user_name")}").put("at", it.optString("created_at")) }
            list(call, (moves + edits).sortedByDescending { it.optString("at") }.mapIndexed { index, row -> row.put("id", index + 1) })
        },
        "POST /jobseekers" to { call -> data(db.present("jobseekers", db.store(call, identity(call, JSONObject().put("status", "new")))), "Candidate added", 201) },
        "PUT /jobseekers/{id}" to { call -> val row = db.record(call); identity(call, row); data(db.present("jobseekers", db.update(call, row)), "Candidate saved") },
        "POST /jobseekers/{id}/resumes" to { call ->
            val file = call.files["resume"] ?: invalid("resume", "The resume file is required.")
            val row = db.store(call, JSONObject().put("original_name", file.filename).put("mime", file.mime).put("size", file.bytes.size))
            db.files["resumes:${row.opt("id")}"] = file
            data(db.present("resumes", row), "Resume uploaded", 201)
        },
        "GET /jobseekers/{id}/resumes/{resume}/file" to { call ->
            val resume = db.table("resumes").firstOrNull { it.optString("id") == call.arg("resume") && it.optString("jobseeker_id") == call.arg("id") && it.optLong("tenant_id") == call.tenant }
            Reply(file = db.files["resumes:${resume?.opt("id")}"] ?: throw Fail(404, "Not found."))
        },
        "POST /jobseekers/{id}/photo" to { call -> upload(call, "jobseekers", "photo") },
        "GET /jobseekers/{id}/photo.jpg" to { call -> download(call, "jobseekers", "photo") },
        "POST /employers/{id}/logo" to { call -> upload(call, "employers", "logo") },
        "GET /employers/{id}/logo.jpg" to { call -> download(call, "employers", "logo") },
        "POST /candidates/lookup" to { call ->
            val digits = call.body.optString("aadhaar").filter(Char::isDigit)
            if (digits.length != 12) invalid("aadhaar", "Enter all twelve digits of the Aadhaar number.")
            val known = db.table("candidates").firstOrNull { it.optString("aadhaar_hash") == hash(digits) }
                ?: db.table("jobseekers").firstOrNull { it.optString("aadhaar_hash") == hash(digits) }
            val here = mine(call, "jobseekers").firstOrNull { it.optString("aadhaar_hash") == hash(digits) }
            data(JSONObject().put("identity", known?.let {
                JSONObject().put("name", db.name(it)).put("first_name", it.optString("first_name")).put("last_name", it.optString("last_name"))
                    .put("mobile", it.optString("mobile").ifBlank { db.find("users", it.opt("user_id"))?.optString("mobile").orEmpty() }).put("email", it.optString("email"))
                    .put("city", it.optString("city")).put("gender", it.optString("gender")).put("date_of_birth", it.optString("date_of_birth")).put("aadhaar_last4", digits.takeLast(4))
            } ?: JSONObject.NULL).put("jobseeker", here?.let { db.present("jobseekers", it) } ?: JSONObject.NULL))
        },
        "POST /employers" to { call ->
            val contact = call.body.optJSONObject("contact")
            val row = db.store(call, JSONObject().put("status", "prospect"))
            row.remove("contact")
            if (contact != null && contact.optString("name").isNotBlank()) db.insert("contacts", JSONObject().put("tenant_id", call.tenant).put("employer_id", row.opt("id")).put("name", contact.optString("name")).put("mobile", contact.optString("mobile")))
            data(db.present("employers", row), "Employer added", 201)
        },
        "POST /jobs" to { call -> data(db.present("jobs", db.store(call, JSONObject().put("status", "open"))), "Vacancy added", 201) },
        "POST /applications" to { call -> data(db.present("applications", apply(call)), "Added to the pipeline", 201) },
        "POST /jobs/{id}/applications" to { call -> data(db.present("applications", apply(call)), "Added to the pipeline", 201) },
        "POST /applications/{id}/move" to { call ->
            val app = db.record(call)
            val body = db.validate(call)
            move(app, body.optString("stage"), call.me.optString("name"), body.optString("notes"))
            data(db.present("applications", app), "Moved to ${body.optString("stage")}")
        },
        "POST /applications/{id}/interviews" to { call ->
            val app = db.record(call)
            val row = db.store(call)
            if (stages.indexOf(app.optString("stage")) < stages.indexOf("interview")) move(app, "interview", call.me.optString("name"), "")
            data(db.present("interviews", row), "Interview scheduled", 201)
        },
        "GET /applications/board" to { call ->
            data(JSONObject().apply { stages.forEach { s -> put(s, JSONArray(mine(call, "applications").filter { it.optString("stage") == s }.map { db.present("applications", it) })) } })
        },
        "GET /calendar" to { call ->
            val events = mine(call, "interviews").map { db.present("interviews", it).let { i -> JSONObject().put("id", "interview-${i.opt("id")}").put("type", "interview").put("title", "Interview: ${i.optString("candidate_name")} for ${i.optString("job_title")}").put("starts_at", i.optString("scheduled_at")).put("application_id", i.opt("application_id")) } } +
                mine(call, "follow-ups").filter { it.optString("status") == "open" }.map { JSONObject().put("id", "follow-up-${it.opt("id")}").put("type", "follow_up").put("title", "${it.optString("purpose")}: ${it.optString("subject_name")}").put("starts_at", it.optString("due_at")) }
            list(call, events.filter { e -> (call.q("from").isBlank() || e.optString("starts_at").take(10) >= call.q("from")) && (call.q("to").isBlank() || e.optString("starts_at").take(10) <= call.q("to")) }.sortedBy { it.optString("starts_at") })
        },
        "POST /follow-ups" to { call ->
            val body = call.body
            val subject = body.optString("subject_name").ifBlank { db.find("jobseekers", body.opt("jobseeker_id"))?.let(db::name) ?: db.find("employers", body.opt("employer_id"))?.let(db::name) ?: "" }
            data(db.present("follow-ups", db.store(call, JSONObject().put("status", "open").put("subject_name", subject))), "Follow-up added", 201)
        },
        "POST /follow-ups/{id}/done" to { call -> val row = db.record(call); data(db.present("follow-ups", row.put("status", "done").put("done_at", now()).put("notes", call.body.optString("notes", row.optString("notes")))), "Marked done") },
        "POST /share-links" to { call -> data(db.present("share-links", db.store(call, JSONObject().put("token", UUID.randomUUID().toString().take(8)).put("views", 0))), "Link created", 201) },
        "POST /placements" to { call ->
            val app = db.find("applications", call.body.opt("application_id"))
            val job = db.find("jobs", app?.opt("job_id"))
            val employer = db.find("employers", job?.opt("employer_id"))
            val row = db.store(call, JSONObject().put("jobseeker_id", app?.opt("jobseeker_id")).put("job_id", app?.opt("job_id")).put("employer_id", job?.opt("employer_id")).put("status", "joined"))
            if (!row.has("fee_percent") || row.isNull("fee_percent")) row.put("fee_percent", employer?.optDouble("default_fee_value", 8.33) ?: 8.33)
            app?.let { move(it, "joined", call.me.optString("name"), "") }
            data(db.present("placements", row), "Placement recorded", 201)
        },
        "POST /placements/{id}/invoice" to { call ->
            val placement = db.record(call)
            if (mine(call, "invoices").any { it.optLong("placement_id") == placement.optLong("id") }) invalid("placement_id", "This placement is already invoiced.")
            val body = db.validate(call)
            val fee = Math.round(placement.optDouble("ctc", 0.0) * placement.optDouble("fee_percent", 0.0)) / 100.0
            val row = invoice(call, JSONObject().put("employer_id", placement.opt("employer_id")).put("placement_id", placement.opt("id")).put("amount", fee).put("due_date", body.optString("due_date", day(30))))
            placement.put("status", "invoiced")
            data(db.present("invoices", row), "Invoice ${row.optString("number")} raised", 201)
        },
        "POST /invoices" to { call -> data(db.present("invoices", invoice(call, db.validate(call))), "Invoice raised", 201) },
        "POST /receipts" to { call ->
            val row = db.store(call)
            val invoice = db.find("invoices", row.opt("invoice_id"))!!
            if (db.present("invoices", invoice).optDouble("balance") <= 0.0) invoice.put("status", "paid")
            data(db.present("receipts", row), "Receipt recorded", 201)
        },
        "POST /settlements" to { call -> data(db.store(call, JSONObject().put("status", "open")), "Settlement added", 201) },
        "POST /wall" to { call -> data(db.present("wall", db.store(call)), "Posted", 201) },
        "POST /masters/requests" to { call -> data(db.present("masters/requests", db.store(call, JSONObject().put("status", "pending"))), "Request sent", 201) },
        "POST /masters/requests/{id}/approve" to { call ->
            val request = db.record(call)
            if (request.optString("status") != "pending") invalid("status", "This request was already handled.")
            db.insert("masters", JSONObject().put("tenant_id", call.tenant).put("type", request.optString("type")).put("name", request.optString("name")))
            data(request.put("status", "approved"), "Added to the ${request.optString("type")} list")
        },
        "GET /users" to { call ->
            list(call, mine(call, "members").map { m -> db.find("users", m.opt("user_id"))!!.let { u ->
                JSONObject().put("id", u.opt("id")).put("name", u.optString("name")).put("mobile", u.optString("mobile")).put("email", u.optString("email"))
                    .put("role_id", m.opt("role_id")).put("role", if (m.optBoolean("is_owner")) "Owner" else db.find("roles", m.opt("role_id"))?.optString("name").orEmpty()).put("status", m.optString("status"))
            } }.filter { call.q("q").isBlank() || it.toString().lowercase().contains(call.q("q").lowercase()) })
        },
        "POST /users" to { call ->
            val body = db.validate(call)
            val mobile = body.optString("mobile").filter(Char::isDigit)
            if (mobile.length != 10) invalid("mobile", "Enter a 10-digit mobile number.")
            val user = user(mobile) ?: db.insert("users", JSONObject().put("name", body.optString("name")).put("mobile", mobile).put("email", body.optString("email")).put("is_platform_admin", false).put("current_tenant_id", call.tenant))
            if (db.table("members").any { it.optLong("tenant_id") == call.tenant && it.optLong("user_id") == user.optLong("id") }) invalid("mobile", "This person is already in the team.")
            db.insert("members", JSONObject().put("tenant_id", call.tenant).put("user_id", user.opt("id")).put("role_id", body.opt("role_id")).put("is_owner", false).put("status", "active"))
            db.send(mobile, "You have been added to ${db.find("consultancies", call.tenant)?.optString("name")} on onjobs.")
            data(JSONObject().put("id", user.opt("id")).put("name", user.optString("name")).put("mobile", mobile), "Invited", 201)
        },
        "PUT /users/{id}" to { call ->
            val member = teamMember(call)
            val body = db.validate(call, partial = true)
            body.keys().forEach { member.put(it, body.get(it)) }
            data(member, "Saved")
        },
        "DELETE /users/{id}" to { call ->
            val member = teamMember(call)
            if (member.optBoolean("is_owner")) throw Fail(403, "The owner cannot be removed.")
            db.table("members").remove(member); message("Removed")
        },
        "GET /subscription" to { call ->
            val firm = db.find("consultancies", call.tenant)!!
            data(JSONObject().put("plan", firm.optString("plan")).put("status", "active").put("seats", seats(firm.optString("plan")))
                .put("seats_used", mine(call, "members").count { it.optString("status") == "active" }).put("renews_on", LocalDate.now().withDayOfMonth(1).plusMonths(1).toString()))
        },
        "POST /subscription/change" to { call ->
            val plan = db.validate(call).optString("plan")
            val used = mine(call, "members").count { it.optString("status") == "active" }
            if (used > seats(plan)) invalid("plan", "The $plan plan has ${seats(plan)} seats and your team uses $used.")
            db.find("consultancies", call.tenant)!!.put("plan", plan); message("You are on the $plan plan now.")
        },
        "GET /settings/profile" to { call -> data(db.find("consultancies", call.tenant)!!) },
        "PUT /settings/profile" to { call ->
            val firm = db.find("consultancies", call.tenant)!!
            if (db.table("consultancies").any { it !== firm && it.optString("slug") == call.body.optString("slug") }) invalid("slug", "This link is taken by another consultancy.")
            db.validate(call, true).let { b -> b.keys().forEach { firm.put(it, b.get(it)) } }; message("Business profile saved") },
        "GET /settings" to { call -> val firm = db.find("consultancies", call.tenant)!!; data(JSONObject().apply { listOf("currency_symbol", "default_fee_value", "invoice_prefix", "gst_percent", "call_tracking").forEach { put(it, firm.opt(it)) } }) },
        "PUT /settings" to { call -> val firm = db.find("consultancies", call.tenant)!!; db.validate(call, true).let { b -> b.keys().forEach { firm.put(it, b.get(it)) } }; message("Settings saved") },
        "POST /telephony/calls" to { call ->
            val body = db.validate(call)
            val existing = mine(call, "telephony/calls").firstOrNull { it.optString("uuid") == body.optString("uuid") }
            val phone = body.optString("phone").filter(Char::isDigit).takeLast(10)
            val subject = mine(call, "jobseekers").firstOrNull { it.optString("mobile").endsWith(phone) }?.let(db::name)
                ?: mine(call, "bank").firstOrNull { it.optString("mobile").endsWith(phone) }?.optString("company_name")
                ?: mine(call, "employers").firstOrNull { it.optString("phone").endsWith(phone) }?.optString("name") ?: ""
            val row = existing ?: db.store(call, JSONObject().put("subject_name", subject))
            data(db.present("telephony/calls", row), "Call logged", if (existing == null) 201 else 200)
        },
        "POST /telephony/calls/{id}/recording" to { call ->
            val row = db.record(call)
            db.files["telephony/calls:${row.opt("id")}"] = call.files["recording"] ?: invalid("recording", "The recording file is required.")
            data(db.present("telephony/calls", row), "Recording uploaded")
        },
        "GET /telephony/calls/{id}/recording" to { call ->
            val row = db.record(call)
            Reply(file = db.files["telephony/calls:${row.opt("id")}"] ?: throw Fail(404, "This call has no recording."))
        },
        "GET /public/links/{token}" to { call ->
            val link = db.table("share-links").firstOrNull { it.optString("token") == call.arg("token") } ?: throw Fail(404, "This link does not exist.")
            if (link.optString("expires_at").isNotBlank() && link.optString("expires_at").take(10) < LocalDate.now().toString()) throw Fail(410, "This link has expired.")
            link.put("views", link.optInt("views") + 1)
            val firm = db.find("consultancies", link.opt("tenant_id"))!!
            val jobs = db.table("jobs").filter { it.optLong("tenant_id") == link.optLong("tenant_id") && it.optString("status") == "open" && (link.isNull("job_id") || !link.has("job_id") || it.optLong("id") == link.optLong("job_id")) }
            data(JSONObject().put("title", link.optString("title")).put("consultancy_name", firm.optString("name")).put("phone", firm.optString("phone"))
                .apply { if (link.optLong("job_id") > 0) put("job", jobs.firstOrNull()?.let(::publicJob) ?: throw Fail(410, "This vacancy is no longer open.")) }
                .put("jobs", JSONArray(jobs.map { publicJob(it) })))
        },
        "GET /public/profile/{slug}" to { call ->
            val firm = db.table("consultancies").firstOrNull { it.optString("slug") == call.arg("slug") && it.optString("status") == "active" } ?: throw Fail(404, "No consultancy has this link.")
            val jobs = db.table("jobs").filter { it.optLong("tenant_id") == firm.optLong("id") && it.optString("status") == "open" }
            data(JSONObject().put("name", firm.optString("name")).put("city", firm.optString("city")).put("about", firm.optString("about")).put("phone", firm.optString("phone"))
                .put("email", firm.optString("email")).put("open_jobs", jobs.size).put("jobs", JSONArray(jobs.map { publicJob(it) })))
        },
        "GET /candidate/me" to { call -> data(candidate(call.me)?.let(::profile) ?: throw Fail(404, "No candidate profile yet. Claim it with your Aadhaar.")) },
        "POST /candidate/register" to { call ->
            val body = db.validate(call)
            val digits = body.optString("aadhaar").filter(Char::isDigit)
            if (digits.length != 12) invalid("aadhaar", "Enter all twelve digits of the Aadhaar number.")
            if (db.table("candidates").any { it.optString("aadhaar_hash") == hash(digits) && it.optLong("user_id") != call.me.optLong("id") }) invalid("aadhaar", "This Aadhaar is already claimed by another account.")
            val row = candidate(call.me) ?: db.insert("candidates", JSONObject().put("user_id", call.me.optLong("id")))
            listOf("first_name", "last_name", "email", "city").forEach { row.put(it, body.optString(it)) }
            row.put("aadhaar_last4", digits.takeLast(4)).put("aadhaar_hash", hash(digits))
            if (call.me.optString("name").isBlank()) call.me.put("name", db.name(row))
            data(profile(row), "Your profile is claimed.", 201)
        },
        "GET /candidate/applications" to { call ->
            val me = candidate(call.me) ?: throw Fail(404, "No candidate profile yet. Claim it with your Aadhaar.")
            val seekers = db.table("jobseekers").filter { it.optString("aadhaar_hash") == me.optString("aadhaar_hash") || it.optString("mobile") == call.me.optString("mobile") }.map { it.optLong("id") }
            list(call, db.table("applications").filter { it.optLong("jobseeker_id") in seekers }.map { app ->
                val p = db.present("applications", app)
                JSONObject().put("id", app.opt("id")).put("job_title", p.optString("job_title")).put("client_name", p.optString("client_name")).put("stage", app.optString("stage"))
                    .put("consultancy_name", db.find("consultancies", app.opt("tenant_id"))?.optString("name").orEmpty()).put("updated_at", app.optString("updated_at"))
            })
        },
        "GET /platform/consultancies" to { call -> list(call, db.table("consultancies").map(::firm).filter { f -> (call.q("q").isBlank() || f.optString("name").contains(call.q("q"), true)) && (call.q("status").isBlank() || f.optString("status") == call.q("status")) }) },
        "GET /platform/consultancies/{id}" to { call -> data(firm(db.find("consultancies", call.arg("id")) ?: throw Fail(404, "Not found."))) },
        "PUT /platform/consultancies/{id}" to { call ->
            val row = db.find("consultancies", call.arg("id")) ?: throw Fail(404, "Not found.")
            db.validate(call, true).let { b -> b.keys().forEach { row.put(it, b.get(it)) } }
            data(firm(row), "Saved")
        },
        "GET /platform/users" to { call ->
            list(call, db.table("users").map { u -> JSONObject().put("id", u.opt("id")).put("name", u.optString("name")).put("mobile", u.optString("mobile")).put("email", u.optString("email"))
                .put("is_platform_admin", u.optBoolean("is_platform_admin")).put("consultancies", db.table("members").count { it.optLong("user_id") == u.optLong("id") }) }
                .filter { call.q("q").isBlank() || it.toString().contains(call.q("q"), true) })
        },
        "GET /platform/stats" to { _ -> data(JSONObject().apply { listOf("consultancies", "users", "jobs", "jobseekers", "applications", "placements").forEach { put(it, db.table(it).size) }; put("calls", db.table("bank_calls").size + db.table("telephony/calls").size) }) },
        "GET /networks" to { call -> network(call); list(call, listOf(JSONObject().put("id", 1).put("name", "onjobs consultant exchange").put("members", db.table("consultancies").count { it.optBoolean("network_enabled") }))) },
        "GET /network/browse" to { call -> network(call); list(call, shares(call).filter { s -> (call.q("q").isBlank() || s.toString().contains(call.q("q"), true)) && (call.q("city").isBlank() || s.optString("city").equals(call.q("city"), true)) }) },
        "GET /network/browse/{id}" to { call -> network(call); data(shares(call).firstOrNull { it.optString("id") == call.arg("id") } ?: throw Fail(404, "Not found.")) },
        "POST /network/browse/{id}/request" to { call ->
            network(call)
            val share = shares(call).firstOrNull { it.optString("id") == call.arg("id") } ?: throw Fail(404, "Not found.")
            if (share.optBoolean("requested")) throw Fail(409, "You already asked to work on this vacancy.")
            val row = db.insert("network/requests", JSONObject().put("from_tenant_id", call.tenant).put("to_tenant_id", share.opt("tenant_id")).put("share_id", share.opt("id")).put("message", call.body.optString("message")).put("status", "pending"))
            data(row, "Request sent", 201)
        },
        "GET /network/directory" to { call ->
            network(call)
            list(call, db.table("consultancies").filter { it.optBoolean("network_enabled") && it.optLong("id") != call.tenant && (call.q("q").isBlank() || it.optString("name").contains(call.q("q"), true)) }.map { f ->
                JSONObject().put("id", f.opt("id")).put("name", f.optString("name")).put("city", f.optString("city")).put("shared_jobs", db.table("network/shares/mine").count { it.optLong("tenant_id") == f.optLong("id") })
            })
        },
        "GET /network/requests" to { call ->
            network(call)
            list(call, db.table("network/requests").filter { (it.optLong("from_tenant_id") == call.tenant || it.optLong("to_tenant_id") == call.tenant) && (call.q("status").isBlank() || it.optString("status") == call.q("status")) }.map { r ->
                val incoming = r.optLong("to_tenant_id") == call.tenant
                val share = db.find("network/shares/mine", r.opt("share_id"))
                JSONObject(r.toString()).put("direction", if (incoming) "incoming" else "outgoing").put("name", db.find("consultancies", if (incoming) r.opt("from_tenant_id") else r.opt("to_tenant_id"))?.optString("name").orEmpty())
                    .put("job_title", db.find("jobs", share?.opt("job_id"))?.optString("title").orEmpty())
            })
        },
        "POST /network/requests/{id}/accept" to { call -> answer(call, "accepted") },
        "POST /network/requests/{id}/decline" to { call -> answer(call, "declined") },
        "GET /network/collaborations" to { call ->
            network(call)
            list(call, db.table("collaborations").filter { call.tenant in stringsOf(it.optJSONArray("tenant_ids")).map(String::toLong) }.map { c ->
                val share = db.find("network/shares/mine", c.opt("share_id"))
                val partner = stringsOf(c.optJSONArray("tenant_ids")).map(String::toLong).first { it != call.tenant }
                JSONObject(c.toString()).put("name", db.find("consultancies", partner)?.optString("name").orEmpty()).put("job_title", db.find("jobs", share?.opt("job_id"))?.optString("title").orEmpty()).put("fee_share_percent", share?.opt("fee_share_percent"))
            })
        },
        "GET /network/shares/mine" to { call -> network(call); db.index(call, db.scoped(call)) },
        "POST /network/shares/mine" to { call ->
            network(call)
            if (mine(call, "network/shares/mine").any { it.optString("job_id") == call.body.optString("job_id") }) invalid("job_id", "This vacancy is already shared.")
            data(db.present("network/shares/mine", db.store(call)), "Shared on the exchange", 201)
        },
        "GET /bank/queue" to { call -> bank(call, "q", "industry", "city", "due", "tag").let { rows -> list(call, rows.sortedWith(compareBy({ it.optString("next_call_at").ifBlank { "9999" } }, { it.optLong("id") }))) } },
        "GET /bank/categories" to { call -> groups(bank(call), "industry") },
        "GET /bank/cities" to { call -> groups(bank(call), "city") },
        "GET /bank/tags" to { call -> Reply(json = JSONObject().put("data", JSONArray(bank(call).flatMap { stringsOf(it.optJSONArray("tags")) }.groupingBy { it }.eachCount().map { (tag, count) -> JSONObject().put("tag", tag).put("count", count) }))) },
        "POST /bank" to { call -> industry(call); data(lead(call, db.store(call, JSONObject().put("calls_count", 0)).also { if (!it.has("tags")) it.put("tags", JSONArray()) }, "bank"), "Added to the data bank", 201) },
        "GET /bank/{source}/{id}" to { call -> data(lead(call, leadRow(call), call.arg("source")).put("calls", JSONArray(history(call)))) },
        "PUT /bank/{source}/{id}" to { call ->
            val row = leadRow(call)
            industry(call)
            val body = db.validate(call, partial = true)
            if (call.arg("source") == "employer") body.put("name", body.optString("company_name")).remove("company_name")
            body.keys().forEach { row.put(it, body.get(it)) }
            data(lead(call, row, call.arg("source")), "Saved")
        },
        "DELETE /bank/{source}/{id}" to { call -> db.table(if (call.arg("source") == "employer") "employers" else "bank").remove(leadRow(call)); message("Removed") },
        "POST /bank/{source}/{id}/claim" to { call ->
            val row = leadRow(call)
            val key = "${call.arg("source")}:${call.arg("id")}"
            val holder = db.claims[key]
            if (holder != null && holder.first != call.me.optLong("id") && System.currentTimeMillis() - holder.second < 15 * 60_000)
                throw Fail(409, "${db.find("users", holder.first)?.optString("name")} is calling this lead.")
            db.claims[key] = call.me.optLong("id") to System.currentTimeMillis()
            data(lead(call, row, call.arg("source")), "Claimed")
        },
        "POST /bank/{source}/{id}/release" to { call ->
            leadRow(call)
            val key = "${call.arg("source")}:${call.arg("id")}"
            if (db.claims[key]?.first == call.me.optLong("id")) db.claims.remove(key)
            message("Released")
        },
        "GET /bank/{source}/{id}/calls" to { call -> leadRow(call); list(call, history(call)) },
        "POST /bank/{source}/{id}/call" to { call ->
            val row = leadRow(call)
            val holder = db.claims["${call.arg("source")}:${call.arg("id")}"]
            if (holder != null && holder.first != call.me.optLong("id") && System.currentTimeMillis() - holder.second < 15 * 60_000) throw Fail(409, "Someone else is calling this lead.")
            val body = db.validate(call)
            db.insert("bank_calls", JSONObject().put("tenant_id", call.tenant).put("source", call.arg("source")).put("lead_id", row.opt("id")).put("user_id", call.me.opt("id"))
                .put("user_name", call.me.optString("name")).put("call_status", body.optString("call_status")).put("notes", body.optString("notes")).put("next_call_at", body.opt("next_call_at") ?: JSONObject.NULL).put("called_at", now()))
            row.put("calls_count", row.optInt("calls_count") + 1).put("last_call_status", body.optString("call_status")).put("last_called_at", now())
                .put("next_call_at", if (body.has("next_call_at")) body.get("next_call_at") else if (body.optString("call_status") in listOf("callback", "no_answer", "busy")) day(1) else JSONObject.NULL)
            listOf("contact_person", "email").filter { body.optString(it).isNotBlank() }.forEach { row.put(it, body.optString(it)) }
            data(lead(call, row, call.arg("source")), "Call saved")
        },
        "POST /bank/{id}/promote" to { call ->
            val row = mine(call, "bank").firstOrNull { it.optString("id") == call.arg("id") } ?: throw Fail(404, "Not found.")
            if (row.isNull("employer_id") || !row.has("employer_id")) {
                val industry = mine(call, "masters").firstOrNull { it.optString("type") == "industry" && it.optString("name").equals(row.optString("industry"), true) }
                val employer = db.insert("employers", JSONObject().put("tenant_id", call.tenant).put("name", row.optString("company_name")).put("city", row.optString("city")).put("phone", row.optString("mobile"))
                    .put("email", row.optString("email")).put("industry_id", industry?.opt("id") ?: JSONObject.NULL).put("status", "prospect").put("default_fee_value", 8.33).put("user_id", call.me.opt("id")))
                if (row.optString("contact_person").isNotBlank()) db.insert("contacts", JSONObject().put("tenant_id", call.tenant).put("employer_id", employer.opt("id")).put("name", row.optString("contact_person")).put("mobile", row.optString("mobile")))
                row.put("employer_id", employer.opt("id"))
            }
            data(JSONObject().put("employer_id", row.opt("employer_id")).put("employer", db.present("employers", db.find("employers", row.opt("employer_id"))!!)), "Employer created")
        },
        "POST /bank/import/preview" to { call ->
            val (header, rows) = table(db.validate(call).optString("text"))
            data(JSONObject().put("total_rows", rows.size).put("columns", JSONArray(header)).put("sample", JSONArray(rows.take(5).map { JSONArray(it) })))
        },
        "POST /bank/import" to { call ->
            val body = db.validate(call)
            val (header, rows) = table(body.optString("text"))
            val kind = body.optString("kind", "employer")
            var added = 0
            for (cells in rows) {
                val value = { names: List<String>, fallback: Int -> (header.indexOfFirst { it.lowercase().replace(' ', '_') in names }.takeIf { it >= 0 } ?: fallback.takeIf { header.isEmpty() })?.let(cells::getOrNull).orEmpty().trim() }
                val company = value(listOf("company", "company_name", "name", "employer"), 0)
                val mobile = value(listOf("mobile", "phone", "number", "contact_number"), 2).filter(Char::isDigit)
                if (company.isBlank() || (mobile.isNotBlank() && (mine(call, "bank") + mine(call, "jobseekers")).any { it.optString("mobile") == mobile })) continue
                if (kind == "candidate") db.insert("jobseekers", JSONObject().put("tenant_id", call.tenant).put("first_name", company.substringBefore(' ')).put("last_name", company.substringAfter(' ', ""))
                    .put("mobile", mobile).put("city", value(listOf("city", "location"), 3)).put("status", "new").put("user_id", call.me.opt("id")))
                else db.insert("bank", JSONObject().put("tenant_id", call.tenant).put("kind", kind).put("company_name", company).put("contact_person", value(listOf("contact", "contact_person", "person"), 1))
                    .put("mobile", mobile).put("city", value(listOf("city", "location"), 3)).put("industry", value(listOf("industry", "category"), 4)).put("email", value(listOf("email"), 5))
                    .put("tags", JSONArray().apply { if (body.optString("name").isNotBlank()) put(body.optString("name")) }).put("calls_count", 0).put("user_id", call.me.opt("id")))
                added++
            }
            data(JSONObject().put("imported", added).put("skipped", rows.size - added), "Imported $added of ${rows.size} rows", 201)
        },
        "POST /bank/broadcast" to { call ->
            val body = db.validate(call)
            val targets = mine(call, "bank").filter { (body.optString("kind").isBlank() || it.optString("kind") == body.optString("kind")) && (body.optString("tag").isBlank() || body.optString("tag") in stringsOf(it.optJSONArray("tags"))) && it.optString("mobile").isNotBlank() }
            targets.forEach { db.send(it.optString("mobile"), body.optString("message").replace("{name}", it.optString("contact_person").ifBlank { it.optString("company_name") })) }
            data(JSONObject().put("queued", targets.size), "Sent to ${targets.size} contacts on WhatsApp")
        },
        "POST /bank/tags/rename" to { call ->
            val body = db.validate(call)
            val rows = tagged(call, body.optString("tag"))
            rows.forEach { r -> r.put("tags", JSONArray(stringsOf(r.optJSONArray("tags")).map { if (it == body.optString("tag")) body.optString("name") else it }.distinct())) }
            message("Renamed ${rows.size} entries")
        },
        "POST /bank/tags/assign" to { call ->
            val body = db.validate(call)
            if (db.table("members").none { it.optLong("tenant_id") == call.tenant && it.optLong("user_id") == body.optLong("user_id") }) invalid("user_id", "Choose someone from your team.")
            val rows = tagged(call, body.optString("tag"))
            rows.forEach { it.put("assigned_to", body.optLong("user_id")) }
            message("Assigned ${rows.size} entries")
        },
        "POST /bank/tags/delete" to { call ->
            val body = db.validate(call)
            val rows = tagged(call, body.optString("tag"))
            if (body.optBoolean("delete_entries")) db.table("bank").removeAll(rows)
            else rows.forEach { r -> r.put("tags", JSONArray(stringsOf(r.optJSONArray("tags")) - body.optString("tag"))) }
            message("Deleted the list ${body.optString("tag")}")
        },
    )

    fun handle(call: Call): Reply {
        handlers["${call.route.method} ${call.route.path}"]?.let { return it(call) }
        val name = db.collection(call.route.path).first
        return when (call.route.action) {
            "index" -> db.index(call, db.scoped(call))
            "show" -> data(db.present(name, db.record(call)))
            "store" -> data(db.present(name, db.store(call)), "Saved", 201)
            "update" -> data(db.present(name, db.update(call, db.record(call))), "Saved")
            "destroy" -> { db.destroy(call, db.record(call)); message("Removed") }
            else -> throw Fail(501, "The stand-in does not serve ${call.route.method} ${call.route.path}.")
        }
    }

    private fun user(mobile: String) = db.table("users").firstOrNull { it.optString("mobile") == mobile }
    private fun candidate(user: JSONObject) = db.table("candidates").firstOrNull { it.optLong("user_id") == user.optLong("id") }
    private fun profile(row: JSONObject) = JSONObject(row.toString()).apply { remove("aadhaar_hash"); put("name", db.name(row)) }

    private fun account(user: JSONObject): JSONObject {
        val firms = db.table("members").filter { it.optLong("user_id") == user.optLong("id") }.mapNotNull { m ->
            db.find("consultancies", m.opt("tenant_id"))?.let { f -> JSONObject().put("id", f.opt("id")).put("name", f.optString("name")).put("status", if (m.optString("status") == "active") f.optString("status") else "disabled").put("is_owner", m.optBoolean("is_owner")) }
        }
        return JSONObject().put("user", JSONObject().put("id", user.opt("id")).put("name", user.optString("name")).put("mobile", user.optString("mobile")).put("email", user.optString("email"))
            .put("is_platform_admin", user.optBoolean("is_platform_admin")).put("current_tenant_id", user.opt("current_tenant_id") ?: JSONObject.NULL))
            .put("consultancies", JSONArray(firms)).put("candidate", candidate(user)?.let(::profile) ?: JSONObject.NULL)
    }

    private fun context(call: Call): JSONObject {
        val firm = db.find("consultancies", call.tenant)!!
        val member = db.member(call.me, call.tenant)
        val masters = JSONObject()
        mine(call, "masters").groupBy { it.optString("type") }.forEach { (type, rows) -> masters.put(type, JSONArray(rows.map { JSONObject().put("id", it.opt("id")).put("name", it.optString("name")) })) }
        val options = JSONObject().put("stages", JSONArray(stages)).put("priorities", JSONArray(listOf("normal", "high", "urgent")))
            .put("job_types", JSONArray(listOf("full_time", "part_time", "contract", "internship"))).put("work_modes", JSONArray(listOf("onsite", "remote", "hybrid")))
            .put("call_statuses", JSONArray(listOf("interested", "callback", "not_interested", "no_answer", "busy", "switched_off", "wrong_number"))).put("bank_kinds", JSONArray(listOf("employer", "consultant", "group")))
        return JSONObject().put("user", JSONObject().put("id", call.me.opt("id")).put("name", call.me.optString("name")).put("is_owner", member?.optBoolean("is_owner") == true)
                .put("role", if (member == null) "Support" else if (member.optBoolean("is_owner")) "Owner" else db.find("roles", member.opt("role_id"))?.optString("name").orEmpty()))
            .put("consultancy", JSONObject(firm.toString()).put("public_url", "https://app.example/p/${firm.optString("slug")}"))
            .put("permissions", JSONArray(db.permissions(call.me, call.tenant, call.platformView).let { if ("*" in it) everything else it }))
            .put("masters", masters).put("options", options)
    }

    private fun dashboard(call: Call): JSONObject {
        val today = LocalDate.now().toString()
        val followUps = mine(call, "follow-ups").filter { it.optString("status") == "open" }
        val apps = mine(call, "applications")
        val leads = bank(call)
        val kpis = JSONObject().put("open_jobs", mine(call, "jobs").count { it.optString("status") == "open" }).put("candidates", mine(call, "jobseekers").size)
            .put("in_pipeline", apps.count { it.optString("stage") !in listOf("joined", "rejected", "dropped") })
            .put("placements_this_month", mine(call, "placements").count { it.optString("joining_date").take(7) == StandInData.month() })
            .put("revenue", mine(call, "invoices").sumOf { it.optDouble("total", 0.0) })
            .put("follow_ups_overdue", followUps.count { it.optString("due_at").take(10) < today }).put("follow_ups_today", followUps.count { it.optString("due_at").take(10) == today })
        val firm = db.find("consultancies", call.tenant)!!
        return JSONObject().put("kpis", kpis)
            .put("bank", JSONObject().put("calls_due", leads.count { it.optString("next_call_at").isNotBlank() && it.optString("next_call_at").take(10) <= today })
                .put("employers", leads.count { it.optString("kind") == "employer" }).put("consultants", leads.count { it.optString("kind") == "consultant" }).put("jobseekers", mine(call, "jobseekers").size))
            .put("pipeline", JSONObject().apply { stages.forEach { s -> put(s, apps.count { it.optString("stage") == s }) } })
            .put("due_follow_ups", JSONArray(followUps.filter { it.optString("due_at").take(10) <= today }.sortedBy { it.optString("due_at") }))
            .put("upcoming_interviews", JSONArray(mine(call, "interviews").filter { it.optString("scheduled_at") >= today }.sortedBy { it.optString("scheduled_at") }.map { db.present("interviews", it).apply { remove("purpose") } }))
            .put("network", JSONObject().put("enabled", firm.optBoolean("network_enabled"))
                .put("name", "Consultant exchange · ${db.table("consultancies").count { it.optBoolean("network_enabled") && it.optLong("id") != call.tenant }} partner consultancies"))
    }

    /** The data bank of the tenant: bank entries, and prospect employers as employer-kind leads, with the query's filters. */
    private fun bank(call: Call, vararg keys: String): List<JSONObject> {
        val kind = call.q("kind")
        val rows = mine(call, "bank").map { lead(call, it, "bank") } +
            mine(call, "employers").filter { it.optString("status") == "prospect" }.map { lead(call, it, "employer") }
        return rows.filter { row ->
            (kind.isBlank() || row.optString("kind") == kind) && (call.q("tag").isBlank() || db.matches(row, "tags", call.q("tag"))) &&
                keys.filter { call.q(it).isNotBlank() }.all { key ->
                    if (key == "q") listOf("company_name", "contact_person", "mobile").any { row.optString(it).contains(call.q("q"), true) }
                    else if (key == "tag") true else db.matches(row, key, call.q(key))
                }
        }
    }

    private fun lead(call: Call, source: JSONObject, kind: String): JSONObject {
        val row = if (kind == "employer") db.present("employers", source).let { e ->
            JSONObject().put("id", e.opt("id")).put("kind", "employer").put("company_name", e.optString("name")).put("contact_person", e.optString("contact_person"))
                .put("mobile", e.optString("mobile")).put("email", e.optString("email")).put("industry", e.optString("industry")).put("city", e.optString("city"))
                .put("tags", JSONArray()).put("next_call_at", e.opt("next_call_at") ?: JSONObject.NULL).put("calls_count", e.optInt("calls_count"))
                .put("last_call_status", e.optString("last_call_status")).put("last_called_at", e.optString("last_called_at"))
        } else JSONObject(source.toString())
        val holder = db.claims["$kind:${row.opt("id")}"]?.takeIf { System.currentTimeMillis() - it.second < 15 * 60_000 }
        return row.put("source", kind).put("name", row.optString("company_name"))
            .put("missing", JSONArray(listOf("contact_person", "mobile", "email", "city", "industry").filter { row.optString(it).isBlank() }))
            .put("claimed_by", holder?.let { db.find("users", it.first)?.optString("name") } ?: JSONObject.NULL)
    }

    /** A bank entry keeps its industry as text: a picked industry master's id becomes its name. */
    private fun industry(call: Call) {
        val id = call.body.optString("industry").toLongOrNull() ?: return
        mine(call, "masters").firstOrNull { it.optLong("id") == id && it.optString("type") == "industry" }?.let { call.body.put("industry", it.optString("name")) }
    }

    private fun leadRow(call: Call): JSONObject = when (call.arg("source")) {
        "bank" -> mine(call, "bank").firstOrNull { it.optString("id") == call.arg("id") }
        "employer" -> mine(call, "employers").firstOrNull { it.optString("id") == call.arg("id") }
        else -> null
    } ?: throw Fail(404, "Not found.")

    private fun history(call: Call) = mine(call, "bank_calls").filter { it.optString("source") == call.arg("source") && it.optString("lead_id") == call.arg("id") }.sortedByDescending { it.optString("called_at") }

    private fun groups(rows: List<JSONObject>, key: String) = Reply(json = JSONObject().put("data", JSONArray(rows.filter { it.optString(key).isNotBlank() }.groupingBy { it.optString(key) }.eachCount().map { (value, count) -> JSONObject().put(key, value).put("count", count) })))

    private fun tagged(call: Call, tag: String) = mine(call, "bank").filter { tag in stringsOf(it.optJSONArray("tags")) }.ifEmpty { invalid("tag", "No list is called $tag.") }

    /** Comma or tab separated text: a header row when it names known columns, then the rows. */
    private fun table(text: String): Pair<List<String>, List<List<String>>> {
        val lines = text.lines().filter { it.isNotBlank() }
        val split = { line: String -> if ('\t' in line) line.split('\t') else line.split(',') }
        val first = lines.firstOrNull()?.let(split).orEmpty()
        val known = listOf("company", "company_name", "name", "mobile", "phone", "city", "contact", "contact_person", "email", "industry")
        val header = if (first.any { it.trim().lowercase().replace(' ', '_') in known }) first.map { it.trim() } else emptyList()
        return header to lines.drop(if (header.isEmpty()) 0 else 1).map { split(it).map(String::trim) }
    }

    private fun apply(call: Call): JSONObject {
        val job = call.body.opt("job_id") ?: call.arg("id")
        if (mine(call, "applications").any { it.optString("job_id") == job.toString() && it.optString("jobseeker_id") == call.body.optString("jobseeker_id") })
            invalid("jobseeker_id", "This candidate is already in the pipeline for this vacancy.")
        val stage = call.body.optString("stage").ifBlank { "sourced" }
        return db.store(call, JSONObject().put("stage", stage).put("updated_at", now()).put("history", JSONArray().put(JSONObject().put("stage", stage).put("at", now()).put("by", call.me.optString("name")))))
    }

    private fun move(app: JSONObject, stage: String, by: String, notes: String) {
        app.put("stage", stage).put("updated_at", now())
        (app.optJSONArray("history") ?: JSONArray().also { app.put("history", it) }).put(JSONObject().put("stage", stage).put("at", now()).put("by", by).put("notes", notes))
    }

    private fun invoice(call: Call, body: JSONObject): JSONObject {
        val firm = db.find("consultancies", call.tenant)!!
        val amount = body.optDouble("amount", 0.0)
        val gst = Math.round(amount * firm.optDouble("gst_percent", 18.0)) / 100.0
        val number = firm.optString("invoice_prefix") + (mine(call, "invoices").size + 1)
        call.body.put("amount", amount)
        return db.store(call, JSONObject().put("number", number).put("gst", gst).put("total", amount + gst).put("status", "draft").put("issued_on", day(0)).apply {
            body.keys().forEach { put(it, body.get(it)) }
        })
    }

    private fun upload(call: Call, name: String, key: String): Reply {
        val row = mine(call, name).firstOrNull { it.optString("id") == call.arg("id") } ?: throw Fail(404, "Not found.")
        db.files["$name:${row.opt("id")}:$key"] = call.files[key] ?: invalid(key, "The $key file is required.")
        row.put("has_$key", true)
        return data(db.present(name, row), "Uploaded")
    }

    private fun download(call: Call, name: String, key: String): Reply {
        val row = mine(call, name).firstOrNull { it.optString("id") == call.arg("id") } ?: throw Fail(404, "Not found.")
        val file = db.files["$name:${row.opt("id")}:$key"] ?: throw Fail(404, "No $key uploaded yet.")
        return Reply(file = Part(key, "$key-${row.opt("id")}.jpg", file.mime, file.bytes))
    }

    private fun teamMember(call: Call) = mine(call, "members").firstOrNull { it.optString("user_id") == call.arg("id") } ?: throw Fail(404, "Not found.")

    private fun seats(plan: String) = when (plan) { "starter" -> 3; "growth" -> 10; else -> 50 }

    /** Candidates score on city, shared skills and experience within the vacancy's range. */
    private fun score(job: JSONObject, seeker: JSONObject): Int {
        val skills = rowsOf(job.optJSONArray("skills")).map { it.optString("skill_id") }
        val shared = stringsOf(seeker.optJSONArray("skill_ids")).count { it in skills }
        val months = seeker.optInt("total_experience_months")
        val fits = months >= job.optInt("min_experience_months") && (job.isNull("max_experience_months") || !job.has("max_experience_months") || months <= job.optInt("max_experience_months"))
        if (shared == 0 && !seeker.optString("city").equals(job.optString("city"), true)) return 0
        return minOf(100, (if (seeker.optString("city").equals(job.optString("city"), true)) 40 else 0) + shared * 20 + (if (fits) 20 else 0))
    }

    /** Reads a pasted requirement: the title, city, openings, salary band and experience it names. */
    private fun parse(call: Call, text: String): JSONObject {
        val result = JSONObject()
        val lower = text.lowercase()
        mine(call, "masters").firstOrNull { it.optString("type") == "designation" && lower.contains(it.optString("name").lowercase()) }?.let { result.put("title", it.optString("name")) }
            ?: text.lines().firstOrNull { it.isNotBlank() }?.let { result.put("title", it.trim().take(80)) }
        listOf("employers", "jobs", "jobseekers").flatMap { table -> mine(call, table).map { it.optString("city") } }
            .firstOrNull { it.isNotBlank() && lower.contains(it.lowercase()) }?.let { result.put("city", it) }
        mine(call, "employers").firstOrNull { lower.contains(it.optString("name").lowercase()) }?.let { result.put("employer_id", it.opt("id")) }
        Regex("""(\d+)\s*(openings|positions|vacancies|posts)""").find(lower)?.let { result.put("openings", it.groupValues[1].toInt()) }
        Regex("""(\d+(?:\.\d+)?)\s*(?:-|to)\s*(\d+(?:\.\d+)?)\s*(?:lpa|lakh|l\b)""").find(lower)?.let {
            result.put("min_ctc", Math.round(it.groupValues[1].toDouble() * 100_000)).put("max_ctc", Math.round(it.groupValues[2].toDouble() * 100_000))
        }
        Regex("""(\d+)\s*(?:(?:-|to)\s*(\d+)\s*)?\+?\s*(?:years|yrs)""").find(lower)?.let {
            result.put("min_experience_months", it.groupValues[1].toInt() * 12)
            if (it.groupValues[2].isNotEmpty()) result.put("max_experience_months", it.groupValues[2].toInt() * 12)
        }
        listOf("remote", "hybrid", "onsite").firstOrNull { lower.contains(it) }?.let { result.put("work_mode", it) }
        listOf("full_time", "part_time", "contract", "internship").firstOrNull { lower.contains(it.replace('_', ' ')) || lower.contains(it.replace('_', '-')) }?.let { result.put("job_type", it) }
        mine(call, "masters").filter { it.optString("type") == "skill" && Regex("\\b${Regex.escape(it.optString("name").lowercase())}\\b").containsMatchIn(lower) }.takeIf { it.isNotEmpty() }?.let { found ->
            result.put("skills", JSONArray(found.map { skill ->
                val mentions = Regex(Regex.escape(skill.optString("name").lowercase())).findAll(lower).map { it.range.first }
                JSONObject().put("skill_id", skill.opt("id")).put("is_mandatory", mentions.any { at -> lower.substring(maxOf(0, at - 20), at).contains("must") })
            }))
        }
        return result
    }

    private fun identity(call: Call, row: JSONObject): JSONObject {
        val digits = call.body.optString("aadhaar").filter(Char::isDigit)
        if (call.body.optString("aadhaar").isNotBlank() && digits.length != 12) invalid("aadhaar", "Enter all twelve digits of the Aadhaar number.")
        if (digits.length == 12) row.put("aadhaar_last4", digits.takeLast(4)).put("aadhaar_hash", hash(digits))
        call.body.remove("aadhaar")
        return row
    }

    private fun publicJob(job: JSONObject) = JSONObject().put("id", job.opt("id")).put("title", job.optString("title")).put("city", job.optString("city"))
        .put("employer_name", db.find("employers", job.opt("employer_id"))?.optString("name").orEmpty())
        .put("openings", job.opt("openings")).put("description", job.optString("description")).put("job_type", job.optString("job_type"))

    private fun firm(row: JSONObject) = JSONObject(row.toString()).put("members", db.table("members").count { it.optLong("tenant_id") == row.optLong("id") })
        .put("owner_name", db.table("members").firstOrNull { it.optLong("tenant_id") == row.optLong("id") && it.optBoolean("is_owner") }?.let { db.find("users", it.opt("user_id"))?.optString("name") }.orEmpty())
        .put("jobs", db.table("jobs").count { it.optLong("tenant_id") == row.optLong("id") })

    private fun network(call: Call) {
        if (db.find("consultancies", call.tenant)?.optBoolean("network_enabled") != true) throw Fail(403, "Turn on the consultant exchange in your business profile first.")
    }

    /** Vacancies other network consultancies share. */
    private fun shares(call: Call) = db.table("network/shares/mine").filter { s -> s.optLong("tenant_id") != call.tenant && db.find("consultancies", s.opt("tenant_id"))?.optBoolean("network_enabled") == true }
        .mapNotNull { s -> db.find("jobs", s.opt("job_id"))?.takeIf { it.optString("status") == "open" }?.let { job ->
            JSONObject().put("id", s.opt("id")).put("tenant_id", s.opt("tenant_id")).put("job_title", job.optString("title")).put("title", job.optString("title")).put("city", job.optString("city"))
                .put("openings", job.opt("openings")).put("description", job.optString("description")).put("consultancy_name", db.find("consultancies", s.opt("tenant_id"))?.optString("name").orEmpty())
                .put("fee_share_percent", s.opt("fee_share_percent")).put("notes", s.optString("notes"))
                .put("requested", db.table("network/requests").any { it.optLong("share_id") == s.optLong("id") && it.optLong("from_tenant_id") == call.tenant })
        } }

    private fun answer(call: Call, status: String): Reply {
        network(call)
        val request = db.table("network/requests").firstOrNull { it.optString("id") == call.arg("id") && it.optLong("to_tenant_id") == call.tenant } ?: throw Fail(404, "Not found.")
        if (request.optString("status") != "pending") throw Fail(409, "This request was already answered.")
        request.put("status", status)
        if (status == "accepted") db.insert("collaborations", JSONObject().put("tenant_ids", JSONArray(listOf(request.optLong("from_tenant_id"), request.optLong("to_tenant_id")))).put("share_id", request.opt("share_id")).put("started_at", now()))
        return data(request, "Request $status")
    }
}
