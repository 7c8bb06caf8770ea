/*
 * Lists the event kinds. Each constant's @Json name sets its JSON form, and the same string is
 * kept as presentName, so toString returns it instead of the constant name.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json

enum class EventType(
    private val presentName: String
) {
    @Json(name = "sessionStart")
    SESSION_START("sessionStart"),

    @Json(name = "sessionStop")
    SESSION_STOP("sessionStop"),

    @Json(name = "custom")
    CUSTOM("custom"),

    @Json(name = "revenue")
    REVENUE("revenue"),

    @Json(name = "metrixMessage")
    METRIX_MESSAGE("metrixMessage");

    override fun toString(): String {
        return presentName
    }
}
