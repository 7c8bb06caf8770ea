/*
 * Holds device details such as model, memory, orientation and screen values as nullable mutable
 * properties; simulator is the one non-null field and defaults to false.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceModel(
    @Json(name = "model") var model: String? = null,
    @Json(name = "family") var modelFamily: String? = null,
    @Json(name = "Architecture") var architecture: String? = null,
    @Json(name = "manufacturer") var manufacturer: String? = null,
    @Json(name = "orientation") var orientation: String? = null,
    @Json(name = "brand") var brand: String? = null,
    @Json(name = "memory_size") var memorySize: Long? = null,
    @Json(name = "free_memory") var freeMemory: Long? = null,
    @Json(name = "low_memory") var lowMemory: Boolean? = null,
    @Json(name = "simulator") var simulator: Boolean = false,
    @Json(name = "screen_density") var screenDensity: Int? = null,
    @Json(name = "screen_dpi") var screenDpi: String? = null,
    @Json(name = "screen_resolution") var screenResolution: String? = null
)
