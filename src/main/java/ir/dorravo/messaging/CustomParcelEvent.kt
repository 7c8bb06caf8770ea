/*
 * A JSON-serializable custom event: session id and number, timestamp, name, string attributes and
 * numeric metrics, on top of ParcelEvent.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.ParcelEvent
import ir.dorravo.utils.Time

/**
 * Moshi builds the adapter for this class; the JSON key "timestamp" maps to the time property.
 */
@JsonClass(generateAdapter = true)
data class CustomParcelEvent(
    @Json(name = "type") override val type: EventType,

    @Json(name = "id") override val id: String,

    @Json(name = "sessionId") val sessionId: String,

    @Json(name = "sessionNum") val sessionNum: Int,

    @Json(name = "timestamp") override val time: Time,

    @Json(name = "name") val name: String,

    @Json(name = "attributes") val attributes: Map<String, String>,

    @Json(name = "metrics") val metrics: Map<String, Double>
) : ParcelEvent()
