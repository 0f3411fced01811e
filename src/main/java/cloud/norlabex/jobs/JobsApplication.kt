package cloud.norlabex.jobs

import android.app.Application
import org.json.JSONArray

// -----------------------------------------------------------------------------
// Application + session
// -----------------------------------------------------------------------------

class JobsApplication : Application() {
    lateinit var api: Api
    lateinit var contract: Contract
    lateinit var session: Session

    override fun onCreate() {
        super.onCreate()
        // Session must exist first because Api takes it.
        session = Session(this)
        // The setting "onjobs.api" points the app at another server (the stand-in of stubs/);
        // without it Api keeps its own default host.
        api = System.getProperty("onjobs.api")?.let { Api(session, it) } ?: Api(session)
        // The contract loads synchronously at startup; malformed JSON throws here and stops the
        // app launching.
        contract = Contract(objects(JSONArray(assets.open("api-contract.json").bufferedReader().use { it.readText() }))
            .map { Operation.from(it) })
    }
}
