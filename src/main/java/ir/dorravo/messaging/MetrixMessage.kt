/*
 * Kinds of Metrix messages, each read and written in JSON under its @Json name.
 */
package ir.dorravo.messaging

import com.squareup.moshi.Json

enum class MetrixMessage {
    @Json(name = "fcmToken")
    FCM_TOKEN,

    @Json(name = "deepLinkReAttribution")
    DEEPLINK_RE_ATTRIBUTION
}
