/*
 * Holds a system message event for Moshi JSON, mapping the keys timestamp and name to time and
 * messageName, with type defaulting to METRIX_MESSAGE and a custom hashCode over all five
 * properties.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.ParcelEvent
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
data class SystemParcelEvent(
        @Json(name = "type") override val type: EventType = EventType.METRIX_MESSAGE,
        @Json(name = "id") override val id: String,
        @Json(name = "timestamp") override val time: Time,
        @Json(name = "name") val messageName: MetrixMessage,
        @Json(name = "data") val data: Map<String, String>
) : ParcelEvent() {

    // The timestamp contributes through its millisecond value
    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 before adding the next hash, so property
        // order changes the result.
        var result = type.hashCode()
        result = result * 31 + id.hashCode()
        result = result * 31 + time.toMillis().hashCode()
        result = result * 31 + messageName.hashCode()
        result = result * 31 + data.hashCode()
        return result
    }
}
