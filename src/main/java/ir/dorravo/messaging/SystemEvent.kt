/*
 * Defines a message event for JSON, mapping messageName to the "name" key and defaulting type to
 * METRIX_MESSAGE when the constructor omits it.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.Event
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class SystemEvent(
    @Json(name = "type") override val type: EventType = EventType.METRIX_MESSAGE,
    @Json(name = "id") val id: String,
    @Json(name = "timestamp") override val time: Time,
    @Json(name = "sendPriority") val sendPriority: SendPriority,
    @Json(name = "name") val messageName: MetrixMessage,
    @Json(name = "data") val data: Map<String, String>
) : Event() {
    /**
     * The base class's slug and priority are answered from id and sendPriority.
     */
    override val slug: String
        get() = id
    override val priority: SendPriority
        get() = sendPriority
}
