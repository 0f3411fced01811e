package cloud.norlabex.jobs

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/**
 * The signed-in session, kept on the device. The PIN is stored only as a salted SHA-256 hash, and
 * five wrong PINs in a row clear the whole session.
 */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("onjobs_session", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString("token", "").orEmpty()
        private set(value) = prefs.edit().putString("token", value).apply()
    var tenant: String?
        get() = prefs.getString("tenant", null)
        set(value) = prefs.edit().putString("tenant", value).apply()
    var platformView: Boolean
        get() = prefs.getBoolean("platform_view", false)
        set(value) = prefs.edit().putBoolean("platform_view", value).apply()
    var userId: String
        get() = prefs.getString("user_id", "").orEmpty()
        set(value) = prefs.edit().putString("user_id", value).apply()
    var lastMobile: String
        get() = prefs.getString("last_mobile", "").orEmpty()
        set(value) = prefs.edit().putString("last_mobile", value).apply()

    val hasPin: Boolean get() = prefs.contains("pin_hash")
    val attemptsLeft: Int get() = MAX_ATTEMPTS - prefs.getInt("pin_failures", 0)

    fun credentials() = Credentials(token, tenant, platformView)

    /** A new token replaces the old one, and the old PIN with it. */
    fun accept(newToken: String) {
        prefs.edit().remove("pin_hash").remove("pin_salt").remove("pin_failures").apply()
        token = newToken
    }

    fun setPin(pin: String) {
        val salt = UUID.randomUUID().toString()
        prefs.edit().putString("pin_salt", salt).putString("pin_hash", hash(salt, pin)).remove("pin_failures").apply()
    }

    fun verify(pin: String): Boolean {
        if (hasPin && hash(prefs.getString("pin_salt", "").orEmpty(), pin) == prefs.getString("pin_hash", null)) {
            prefs.edit().remove("pin_failures").apply()
            return true
        }
        val failures = prefs.getInt("pin_failures", 0) + 1
        if (failures >= MAX_ATTEMPTS) clear() else prefs.edit().putInt("pin_failures", failures).apply()
        return false
    }

    /** Signs out on this device; the last mobile number stays for the next sign-in. */
    fun clear() {
        val mobile = lastMobile
        prefs.edit().clear().putString("last_mobile", mobile).apply()
    }

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val MAX_ATTEMPTS = 5
    }
}
