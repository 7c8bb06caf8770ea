/*
 * Pairs a Time timestamp with an SDKConfig payload as one reply read from JSON, with both fields
 * required.
 */
package ir.dorravo.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.internal.SDKConfig
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class SDKConfigResponseModel(
    @Json(name = "timestamp")
    val timestamp: Time,
    @Json(name = "config")
    val config: SDKConfig
)
