/*
 * Holds three optional user identifiers, each null by default and named in JSON by its @Json key.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserModel(
    @Json(name = "id")
    var id: String? = null,
    @Json(name = "Advertisement Id")
    var adId: String? = null,
    @Json(name = "Android Id")
    var androidId: String? = null
)
