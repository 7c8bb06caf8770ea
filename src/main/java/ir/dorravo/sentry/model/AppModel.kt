package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The app that crashed: its package and version. */
@JsonClass(generateAdapter = true)
data class AppModel(
    @Json(name = "app_identifier") var packageName: String? = null,
    @Json(name = "app_version") var versionName: String? = null
)
