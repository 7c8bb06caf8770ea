/*
 * Holds a session start as a ParcelEvent whose fields map to JSON keys through their Json names,
 * with the time property carried under the timestamp key.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.ParcelEvent
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class SessionStartParcelEvent(
    @Json(name = "type") override val type: EventType,
    @Json(name = "id") override val id: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "sessionNum") val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time
) : ParcelEvent()
