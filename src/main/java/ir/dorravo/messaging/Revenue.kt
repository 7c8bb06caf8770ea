/*
 * Revenue event in the Event hierarchy with the same JSON fields as ParcelRevenue plus a required
 * sendPriority. Its id also serves as the event's slug.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.Event
import ir.dorravo.utils.Time

/**
 * Carries its own send priority, which priority returns.
 */
@JsonClass(generateAdapter = true)
data class Revenue(
    @Json(name = "type") override val type: EventType,
    @Json(name = "id") val id: String,
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "sessionNum") val sessionNum: Int,
    @Json(name = "timestamp") override val time: Time,
    @Json(name = "sendPriority") val sendPriority: SendPriority,
    @Json(name = "name") val name: String,
    @Json(name = "revenue") val revenue: Double,
    @Json(name = "orderId") val orderId: String?,
    @Json(name = "currency") val currency: RevenueCurrency
) : Event() {
    /**
     * slug is taken straight from id, so two Revenue events with the same id have the same slug.
     */
    override val slug: String
        get() = id
    override val priority: SendPriority
        get() = sendPriority
}
