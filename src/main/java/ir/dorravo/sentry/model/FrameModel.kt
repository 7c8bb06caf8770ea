/*
 * Holds file, module and function names, which may be null, plus inApp and lineNumber, which never
 * are and default to false and 0.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FrameModel(
    @Json(name = "filename")
    var filename: String? = null,
    @Json(name = "module")
    var module: String? = null,
    @Json(name = "in_app")
    var inApp: Boolean = false,
    @Json(name = "function")
    var function: String? = null,
    @Json(name = "lineno")
    var lineNumber: Int = 0
)
