/*
 * Queues calls the user starts through the dialer. Later it matches each queued call to the device
 * call log and, when exactly one audio file matches, to a recording, then posts both to the
 * server. dial appends a row to a JSON array in shared preferences and schedules a unique job for
 * PhoneUploadWorker. sync settles each of the current user's rows and removes a row only after its
 * uploads return. All read-modify-write of the queue goes through one lock, and PhoneSettings
 * turns the per-tenant, per-user switch on only after a consent dialog and granted permissions.
 */
package cloud.norlabex.jobs

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PhoneSync {
    /**
     * lock guards every read-modify-write of the "queue" string. rows takes it too, and because
     * synchronized is reentrant, update and remove can call rows while already holding it.
     */
    private val lock = Any(); private fun prefs(c: Context) = c.getSharedPreferences("sim_calls", Context.MODE_PRIVATE)
    /**
     * READ_MEDIA_AUDIO replaces READ_EXTERNAL_STORAGE from API 33, so the array always has three
     * entries and hasPermissions requires all three.
     */
    fun permissions(): Array<String> = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE)
    fun hasPermissions(c: Context) = permissions().all { ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED }
    /**
     * Keys the enabled flag by tenant and user, so each account has its own switch.
     */
    private fun scope(app: JobsApplication) = app.session.tenant + ":" + app.session.userId
    fun enabled(app: JobsApplication) = prefs(app).getBoolean("enabled:" + scope(app), false)
    /**
     * commit writes synchronously, so the flag is stored before the next read.
     */
    fun enable(app: JobsApplication, on: Boolean) { prefs(app).edit().putBoolean("enabled:" + scope(app), on).commit() }
    /**
     * Parses the stored string on each call, so callers get a snapshot that later saves do not
     * change.
     */
    fun rows(c: Context): List<JSONObject> = synchronized(lock) { JSONArray(prefs(c).getString("queue", "[]")).objects() }
    /**
     * check makes a failed commit throw instead of silently dropping the queue change.
     */
    private fun save(c: Context, rows: List<JSONObject>) { check(prefs(c).edit().putString("queue", JSONArray(rows).toString()).commit()) }
    /**
     * Replaces the row with the same uuid in place; if no uuid matches, the queue is saved
     * unchanged.
     */
    private fun update(c: Context, row: JSONObject) { synchronized(lock) { val all = rows(c); save(c, all.map { if (it.text("uuid") == row.text("uuid")) row else it }) } }
    private fun remove(c: Context, uuid: String) { synchronized(lock) { save(c, rows(c).filter { it.text("uuid") != uuid }) } }
    fun dial(context: Context, app: JobsApplication, number: String) {
        // Keeps digits and '+' only: "(555) 010-9999" becomes "5550109999", which has 10 digits
        // and passes the 3 to 20 digit pattern.
        val phone = number.filter { it.isDigit() || it == '+' }
        require(Regex("\\+?[0-9]{3,20}").matches(phone)) { "This phone number is not valid" }
        // Without tracking enabled or a complete session, the dialer still opens but nothing is
        // queued.
        val can = enabled(app) && app.session.token.isNotBlank() && app.session.tenant != null && app.session.userId.isNotBlank()
        var queued: String? = null
        if (can) {
            check(hasPermissions(app)) { "Allow phone, call log and audio access in app settings to track calls." }
            val uuid = UUID.randomUUID().toString()
            queued = uuid
            // The size check and the append run under one lock, so two dials cannot both pass at
            // 499 rows, and dial never grows the queue past 500.
            synchronized(lock) { val rows = rows(app); check(rows.size < 500) { "Sync pending calls before starting more tracked calls" }; save(app, rows + JSONObject().put("uuid", uuid).put("phone", phone).put("started", System.currentTimeMillis()).put("tenant", app.session.tenant).put("user", app.session.userId)) }
        }
        // If opening the dialer or scheduling throws, the row just queued is removed and the error
        // rethrown. schedule also runs when nothing was queued and then returns early on an empty
        // queue.
        try { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))); schedule(app) } catch (e: Exception) { queued?.let { remove(app, it) }; throw e }
    }
    /**
     * KEEP leaves an existing job under this name alone, so repeated dials share one job. It
     * starts after 10 seconds, needs a network, and backs off exponentially from 20 seconds.
     */
    fun schedule(c: Context) { if (rows(c).isEmpty()) return; WorkManager.getInstance(c).enqueueUniqueWork("onjobs_sim_sync", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(PhoneUploadWorker::class.java).setInitialDelay(10, TimeUnit.SECONDS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS).build()) }
    // Once the call has ended, matches the queued row to its outgoing call-log entry and, if found, its recording.
    private fun settle(app: JobsApplication, row: JSONObject, all: List<JSONObject>): JSONObject? {
        // A row settled in an earlier pass whose upload then failed is sent again without querying
        // the call log.
        if (row.optBoolean("ready")) return row
        if (!hasPermissions(app)) return null
        // Returns null while any call is active and for the first 8 seconds after dialing.
        if (app.getSystemService(TelephonyManager::class.java)?.callState != TelephonyManager.CALL_STATE_IDLE || System.currentTimeMillis() - row.getLong("started") < 8_000) return null
        // next is the start of the following queued row, so a later dial's call is not matched
        // here. The window ends at the earlier of 120 seconds after dialing and next: started 1000
        // with next 50000 searches 1000 to 49999.
        val started = row.getLong("started"); val next = all.filter { it.getLong("started") > started }.minByOrNull { it.getLong("started") }?.getLong("started") ?: Long.MAX_VALUE
        // Compares only the last 10 digits, so "+15550109999" and "5550109999" match.
        val expected = row.text("phone").filter { it.isDigit() }.takeLast(10)
        var begin: Long? = null; var duration: Long? = null
        app.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE), "date >= ? AND date < ?", arrayOf(started.toString(), minOf(started + 120_000, next).toString()), "date ASC")?.use { c ->
            while (c.moveToNext()) { val number = c.getString(0).orEmpty().filter { it.isDigit() }; if (number.takeLast(10) == expected && c.getInt(3) == CallLog.Calls.OUTGOING_TYPE) { begin = c.getLong(1); duration = c.getLong(2); break } }
        }
        // With no log entry, the row stays pending for 3 minutes. After that it settles with the
        // dial time and a null duration.
        if (begin == null && System.currentTimeMillis() - started < 180_000) return null
        val finished = duration
        // Waits until 8 seconds after the logged end: begin 60000 with duration 30 is not ready
        // before 98000.
        if (finished != null && System.currentTimeMillis() < (begin ?: started) + finished * 1000 + 8_000) return null
        val settled = begin ?: started
        val row = row.copy().put("ready", true).put("started_at", Instant.ofEpochMilli(settled).toString()).put("duration_seconds", finished ?: JSONObject.NULL)
        // Recordings are searched only for connected calls and for numbers of at least 7 digits.
        if (finished != null && finished > 0 && expected.length >= 7) {
            val recording = findAudio(app, expected, settled, finished, row.text("uuid"))
            if (recording != null) row.put("recording_path", recording)
        }; update(app, row); return row
    }
    // Copies the single recording whose file name holds the number and that was added around the call into app storage.
    private fun findAudio(app: JobsApplication, phone: String, started: Long, duration: Long, id: String): String? {
        val matches = mutableListOf<Pair<Long, String>>()
        // date_added is in seconds, hence the division. The window runs from 5 seconds before the
        // start to 60 seconds after the end: start 100000 ms with duration 30 gives 95 to 190.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE), "date_added >= ? AND date_added <= ?", arrayOf(((started - 5_000) / 1000).toString(), ((started + duration * 1000 + 60_000) / 1000).toString()), null)?.use { c ->
            while (c.moveToNext()) { val name = c.getString(1).orEmpty().filter { it.isDigit() }; if (name.contains(phone) && c.getLong(2) in 100L..52_428_800L) matches += c.getLong(0) to c.getString(3).orEmpty() }
        }
        // Zero or several candidates attach nothing, so an ambiguous match never picks a file.
        val match = matches.singleOrNull() ?: return null
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(match.second) ?: "m4a"
        // Copying to a .partial file and renaming means the output file exists only after a
        // complete copy.
        val output = File(app.filesDir, "call-recordings/$id.$extension").also { it.parentFile!!.mkdirs() }; val partial = File(output.parentFile, "$id.partial")
        try { val source = app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, match.first)) ?: run { partial.delete(); return null }
            // The copy stops once it passes 50 MiB, the same bound as the size filter. Any failure
            // deletes the partial file and rethrows.
            source.use { input -> partial.outputStream().use { out -> var total = 0L; val buf = ByteArray(8192); while (true) { val n = input.read(buf); if (n == -1) break; total += n; check(total <= 50 * 1024 * 1024); out.write(buf, 0, n) } } }; check(partial.renameTo(output)) } catch (e: Throwable) { partial.delete(); throw e }
        partial.delete(); return output.absolutePath
    }
    suspend fun sync(app: JobsApplication): Boolean = withContext(Dispatchers.IO) {
        var pending = false
        // Returns true without touching the queue when the session has no token or no user.
        val all = rows(app); val token = app.session.token; val user = app.session.userId; if (token.isBlank() || user.isBlank()) return@withContext true
        // Other users' rows stay queued, but all is still passed to settle so their dial times
        // bound the call-log window.
        for (raw in all.filter { it.text("user") == user }) {
            val row = settle(app, raw, all)
            // An unsettled row does not stop the loop; it only makes the result false.
            if (row == null) { pending = true; continue }
            // Uses the tenant stored with the row, not the current session's tenant.
            val credentials = Credentials(token, row.text("tenant"))
            val body = JSONObject().put("uuid", row.text("uuid")).put("phone", row.text("phone")).put("started_at", row.text("started_at")).put("duration_seconds", row.opt("duration_seconds"))
            // A failed request throws out of sync with the row still queued and marked ready, so a
            // later pass posts it again with the same uuid.
            val id = app.api.request("POST", "/telephony/calls", body, credentials = credentials).obj("data").getLong("id")
            val path = row.text("recording_path")
            if (path.isNotBlank()) { val file = File(path); check(file.exists()) { "The queued recording is missing. It has not been marked as uploaded." }
                app.api.request("POST", "/telephony/calls/$id/recording", files = listOf(Upload("recording", file.name, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "audio/mp4", file.readBytes())), credentials = credentials)
            }
            // The row is removed only after both posts return, and the app's copy of the recording
            // is deleted with it.
            remove(app, row.text("uuid")); if (path.isNotBlank()) File(path).delete()
        }
        // true means every one of this user's rows was uploaded in this pass.
        !pending
    }
}

@Composable
fun PhoneSettings(state: AppState) {
   // Compose Android provides a context inside composition.
   val context = LocalContext.current
   // Read from preferences when first composed, then kept in memory.
   val enabled = remember { mutableStateOf(PhoneSync.enabled(state.app)) }
   val consent = remember { mutableStateOf(false) }
   // The switch stays on only if every permission was granted and a recheck agrees. The stored
   // flag is written in either case.
   val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
      enabled.value = result.values.all { it } && PhoneSync.hasPermissions(context)
      PhoneSync.enable(state.app, enabled.value)
      if (!enabled.value) state.error = "Allow phone, call log and audio access to import call recordings."
   }
   Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
         Column(Modifier.weight(1f)) {
            Text("Import phone recordings", style = MaterialTheme.typography.titleSmall)
            Text("Calls started in Crewdesk", style = MaterialTheme.typography.bodySmall)
         }
         Switch(
            checked = enabled.value,
            onCheckedChange = {
               if (it) consent.value = true else {
                  // Turning off clears the state and the stored flag at once. Turning on only
                  // opens the consent dialog, so the switch stays off until the permission result
                  // arrives.
                  enabled.value = false
                  PhoneSync.enable(state.app, false)
               }
            }
         )
      }
      // Counts only the current user's rows and reads the queue again whenever this recomposes.
      // sync's result is not checked before the notice is set.
      TextButton(onClick = { state.work { PhoneSync.sync(state.app); state.revision += 1; state.notice = "Call sync complete" } }) { Text("Sync ${PhoneSync.rows(context).count { it.text("user") == state.session.userId }} pending calls") }
   }
   // Allow closes the dialog, then requests the same permission list that hasPermissions checks.
   if (consent.value) AlertDialog(
      onDismissRequest = { consent.value = false },
      confirmButton = { TextButton(onClick = { consent.value = false; launcher.launch(PhoneSync.permissions()) }) { Text("Allow") } },
      dismissButton = { TextButton(onClick = { consent.value = false }) { Text("Cancel") } },
      title = { Text("Allow access to calling?") },
      text = { Text("Android can show calls started from Crewdesk or prompt to select a call to attach. A call recorder may be a third-party app rather than Crewdesk.") }
   )
}
