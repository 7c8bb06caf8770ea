/*
 * Message send priorities, which Moshi reads and writes as lowercase strings.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json

enum class SendPriority {
    @Json(name = "whenever")
    WHENEVER,
    @Json(name = "buffer")
    BUFFER,
    @Json(name = "immediate")
    IMMEDIATE
}
