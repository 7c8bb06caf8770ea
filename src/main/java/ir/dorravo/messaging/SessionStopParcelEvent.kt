/*
 * Holds one session-stop record as a JSON-mapped data class, with time stored under "timestamp"
 * and screenFlow under "flow", and screenFlow alone allowed to be null.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.ParcelEvent
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class SessionStopParcelEvent(
    @Json(name = "type") override val type: EventType,
    @Json(name = "id") override val id: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "sessionNum") val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    @Json(name = "flow") val screenFlow: List<String>?,
    @Json(name = "duration") val duration: Long,
) : ParcelEvent()
