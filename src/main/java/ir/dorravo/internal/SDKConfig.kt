/*
 * Describes SDK settings as a Moshi JSON model: pending-event caps per event type, parcel and
 * attribute limits, an enable flag and timing values, each read from the key named in its @Json
 * annotation.
 */
package ir.dorravo.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.common.ConfigDefaults
import ir.dorravo.utils.Time

/**
 * With the generated adapter, a key missing from the JSON takes the Kotlin default shown, while an
 * explicit null for any of these non-null properties makes parsing fail.
 */
@JsonClass(generateAdapter = true)
internal data class SDKConfig(
    @Json(name = "maxPendingEventsForTypeSessionStart")
    val maxPendingSessionStart: Int = 200,
    @Json(name = "maxPendingEventsForTypeSessionStop")
    val maxPendingSessionStop: Int = 200,
    @Json(name = "maxPendingEventsForTypeCustom")
    val maxPendingCustom: Int = 500,
    @Json(name = "maxPendingEventsForTypeRevenue")
    val maxPendingRevenue: Int = 500,
    @Json(name = "maxPendingEventsForTypeMetrixMessage")
    val maxPendingMetrixMessage: Int = 200,
    @Json(name = "maxParcelSize")
    val maxParcelSize: Long = 512000L,
    @Json(name = "sdkEnabled")
    val sdkEnabled: Boolean = true,
    @Json(name = "configUpdateInterval")
    val configUpdateInterval: Time = ConfigDefaults.UPDATE_INTERVAL,
    @Json(name = "maxEventAttributesCount")
    val maxEventAttributesCount: Int = 50,
    @Json(name = "maxEventAttributesKeyValueLength")
    val maxEventAttributesLength: Int = 512,
    @Json(name = "sessionEndThreshold")
    val sessionEndThreshold: Time = ConfigDefaults.SESSION_END_THRESHOLD,
    @Json(name = "sentryDSN")
    val sentryDSN: String = "SENTRY_DSN_PLACEHOLDER",
    @Json(name = "eventsPostThrottleTime")
    val eventsPostThrottleTime: Time = ConfigDefaults.EVENTS_POST_THROTTLE_INTERVAL,
    @Json(name = "eventsPostTriggerCount")
    val eventsPostTriggerCount: Int = 100
)
