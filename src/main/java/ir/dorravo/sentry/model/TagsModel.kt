/*
 * Holds tag values that are all optional and null by default. The @Json names set the JSON keys,
 * so packageName travels as "app" and rooted as "os.rooted".
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TagsModel(
    @Json(name = "brand")
    var brand: String? = null,
    @Json(name = "app")
    var packageName: String? = null,
    @Json(name = "engine")
    var engineName: String? = null,
    @Json(name = "targetSDKVersion")
    var targetSDKVersion: Int? = null,
    @Json(name = "minSDKVersion")
    var minSDKVersion: Int? = null,
    @Json(name = "environment")
    var environment: String? = null,
    @Json(name = "level")
    var level: String? = null,
    @Json(name = "os")
    var os: String? = null,
    @Json(name = "os.rooted")
    var rooted: Boolean? = null,
    @Json(name = "sessionNumber")
    var sessionNumber: Int? = null,
    @Json(name = "attributed")
    var attributed: Boolean? = null

)
