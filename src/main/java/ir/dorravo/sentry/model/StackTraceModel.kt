/*
 * A stack trace holding an optional list of frames under the JSON key frames.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StackTraceModel(
    @Json(name = "frames")
    var frames: List<FrameModel>? = null
)
