/*
 * Revenue event that ParcelRevenueJsonAdapter reads and writes as a flat JSON object, in which
 * every field is required except orderId.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.events.ParcelEvent
import ir.dorravo.utils.Time

/**
 * The time property is carried under the JSON key "timestamp", not "time".
 */
@JsonClass(generateAdapter = true)
data class ParcelRevenue(
    @Json(name = "type")
    override val type: EventType,
    @Json(name = "id")
    override val id: String,
    @Json(name = "sessionId")
    val sessionId: String,
    @Json(name = "sessionNum")
    val sessionNum: Int,
    @Json(name = "timestamp")
    override val time: Time,
    @Json(name = "name")
    val name: String,
    @Json(name = "revenue")
    val revenue: Double,
    @Json(name = "orderId")
    val orderId: String?,
    @Json(name = "currency")
    val currency: RevenueCurrency
) : ParcelEvent()
