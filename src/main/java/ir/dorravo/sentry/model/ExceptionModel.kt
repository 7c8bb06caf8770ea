/*
 * Holds an exception's type, value text, module and optional stack trace, all nullable and
 * mutable, under JSON keys equal to the property names.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExceptionModel(
    @Json(name = "type") var type: String? = null,
    @Json(name = "value") var value: String? = null,
    @Json(name = "module") var module: String? = null,
    @Json(name = "stacktrace") var stacktrace: StackTraceModel? = null
)
