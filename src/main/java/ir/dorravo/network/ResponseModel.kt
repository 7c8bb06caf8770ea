/*
 * Holds one server reply read from JSON: three required strings and a Time timestamp, none of
 * which may be null.
 */
package ir.dorravo.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.utils.Time

@JsonClass(generateAdapter = true)
internal data class ResponseModel(
    @Json(name = "status")
    val status: String,
    @Json(name = "description")
    val description: String,
    @Json(name = "userId")
    val userId: String,
    @Json(name = "timestamp")
    val timestamp: Time
)
