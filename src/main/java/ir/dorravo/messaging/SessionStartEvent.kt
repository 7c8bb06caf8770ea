/*
 * A session-start event carried as an Event subtype. The @JsonClass marker has Moshi use a
 * generated adapter, and time maps to the JSON name "timestamp". slug returns id and priority
 * returns sendPriority.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import ir.dorravo.events.Event
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
data class SessionStartEvent(
        @Json(name = "type") override val type: EventType,
        @Json(name = "id") val id: String,
        @Json(name = "sessionId") val sessionId: String,
        @Json(name = "sessionNum") val sessionNum: Int,
        @Json(name = "timestamp") override val time: Time,
        @Json(name = "sendPriority") val sendPriority: SendPriority
) : Event() {
    override val slug: String
        get() = id
    override val priority: SendPriority
        get() = sendPriority
}
