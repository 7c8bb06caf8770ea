/*
 * A Moshi-serialized event that carries a named custom event's session id and number, time, send
 * priority, string attributes and numeric metrics. It fills the Event base by exposing id as the
 * slug and sendPriority as the priority.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.Event
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
data class CustomEvent(
    @Json(name = "type") override val type: EventType,
    @Json(name = "id") val id: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "sessionNum") val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    @Json(name = "sendPriority") val sendPriority: SendPriority,
    @Json(name = "name") val name: String,
    @Json(name = "attributes") val attributes: Map<String, String>,
    @Json(name = "metrics") val metrics: Map<String, Double>,
) : Event() {
    /**
     * The slug is the id itself, so two events with the same id share a slug.
     */
    override val slug: String
        get() = id
    override val priority: SendPriority
        get() = sendPriority
}
