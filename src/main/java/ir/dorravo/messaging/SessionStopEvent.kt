/*
 * Describes a session-stop Event with its id, session number, duration, send priority and optional
 * screen flow, each serialized under its Json key.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.Event
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class SessionStopEvent(
    @Json(name = "type") override val type: EventType,
    @Json(name = "id") val id: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "sessionNum") val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    @Json(name = "sendPriority") val sendPriority: SendPriority,
    @Json(name = "flow") val screenFlow: List<String>? = null,
    @Json(name = "duration") val duration: Long
) : Event() {
    /**
     * Event's slug and priority are served straight from id and sendPriority, so no extra state is
     * stored.
     */
    override val slug: String
        get() = id
    override val priority: SendPriority
        get() = sendPriority
}
