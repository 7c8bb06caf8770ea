// Stand-in for the analytics server (it can't be had here): serves the config it was given (by default
// one that points sentryDSN at itself), records event posts and answers each with the user id it gave
// this install, answers attribution requests (with a deeplink when given one) and records crash reports.
// failEvents makes the event posts fail, so a retry shows.
package server

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsServer : StandInServer() {
    val userId = "user-" + UUID.randomUUID()
    var config = JSONObject()
    var deeplink: String? = null
    @Volatile
    var failEvents = false
    private val accepted = CopyOnWriteArrayList<JSONObject>()

    init {
        route("/config") {
            val served = JSONObject(config.toString())
            if (!served.has("sentryDSN")) served.put("sentryDSN", "$url/sentry")
            Response(200, JSONObject().put("timestamp", System.currentTimeMillis()).put("config", served).toString())
        }
        route("/events") {
            val events = JSONObject(it.body).getJSONArray("events")
            if (failEvents) return@route Response(500, "{}")
            (0 until events.length()).mapTo(accepted) { index -> events.getJSONObject(index) }
            Response(200, JSONObject().put("status", "ok").put("description", "").put("userId", userId)
                .put("timestamp", System.currentTimeMillis()).toString())
        }
        route("/attribution") {
            JSONObject(it.body)
            Response(200, JSONObject().put("deeplink", deeplink).toString())
        }
        route("/sentry") { Response(200, "{}") }
    }

    /** The events of every post it accepted, oldest first. */
    fun postedEvents(): List<JSONObject> = accepted
}
