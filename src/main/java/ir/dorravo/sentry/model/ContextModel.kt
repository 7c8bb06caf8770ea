package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The contexts of a crash report. The constructor order metrix, app, os, device, user is the one
 * ContextModelJsonAdapter's positional copy relies on.
 */
@JsonClass(generateAdapter = true)
data class ContextModel(
    @Json(name = "metrix") var metrix: SdkModel? = null,
    @Json(name = "app") var app: AppModel? = null,
    @Json(name = "os") var os: OSModel? = null,
    @Json(name = "device") var device: DeviceModel? = null,
    @Json(name = "user") var user: UserModel? = null
)
