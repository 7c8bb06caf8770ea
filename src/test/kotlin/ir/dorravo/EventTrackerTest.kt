/*
 * Checks what the event tracker puts on the wire: custom events and their attributes, the limits
 * on attributes, user attributes, push tokens and deeplink re-attribution. Each test tracks after
 * start, flushes with postAll and reads the posted events by type.
 */
package ir.dorravo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventTrackerTest : AnalyticsHarness() {
    @Test
    fun customEventIsPostedUnderItsSlug() {
        start()
        tracker.trackCustomEvent("purchase_screen", mapOf("plan" to "gold"))
        postAll()
        val event = posted("custom").single()
        assertEquals("purchase_screen", event.getString("name"))
        assertEquals("gold", event.getJSONObject("attributes").getString("plan"))
        // An event carries the id of the session that was open when it was tracked.
        assertEquals(component.sessionManager().sessionIdProvider.sessionId, event.getString("sessionId"))
    }

    @Test
    fun attributeLimitsAreInclusiveAndCountUtf8Bytes() {
        start(JSONObject().put("maxEventAttributesCount", 2).put("maxEventAttributesKeyValueLength", 4))
        // The limits are 2 attributes and 4 bytes. at_bounds sits exactly on both and is kept.
        // too_many has 3 attributes, key_too_long has a 5-character key, and abcé is 4 characters
        // but 5 UTF-8 bytes since é takes 2. A null map passes, so only at_bounds and
        // no_attributes post, in tracking order.
        tracker.trackCustomEvent("at_bounds", mapOf("abcd" to "wxyz", "k" to "v"))
        tracker.trackCustomEvent("too_many", mapOf("a" to "1", "b" to "2", "c" to "3"))
        tracker.trackCustomEvent("key_too_long", mapOf("abcde" to "1"))
        tracker.trackCustomEvent("value_too_many_bytes", mapOf("k" to "abcé"))
        tracker.trackCustomEvent("no_attributes", null)
        postAll()
        assertEquals(listOf("at_bounds", "no_attributes"), posted("custom").map { it.getString("name") })
    }

    @Test
    fun userAttributesTravelInTheUserAttrStamp() {
        start()
        tracker.setUserAttributes(mapOf("tier" to "gold"))
        // The second call adds to the first rather than replacing it, and both land in the
        // userAttr stamp of the events request.
        tracker.setUserAttributes(mapOf("city" to "Tabriz"))
        tracker.trackCustomEvent("visit", null)
        postAll()
        val userAttr = JSONObject(server.requests("/events").last().body).getJSONObject("metaData").getJSONObject("userAttr")
        assertEquals("gold", userAttr.getString("tier"))
        assertEquals("Tabriz", userAttr.getString("city"))
    }

    @Test
    fun pushTokenSendsAnFcmTokenMessageUnlessEmpty() {
        start()
        // Null and empty tokens send nothing, so only one message remains.
        tracker.setPushToken(null)
        tracker.setPushToken("")
        tracker.setPushToken("fcm-123")
        postAll()
        val message = posted("metrixMessage").single()
        assertEquals("fcmToken", message.getString("name"))
        assertEquals("fcm-123", message.getJSONObject("data").getString("token"))
    }

    @Test
    fun deeplinkSendsReAttributionWithTheLastSessionTime() {
        start()
        // An empty token is ignored. The other carries last_session, the session manager's last
        // session time in milliseconds.
        tracker.trackDeeplink("")
        tracker.trackDeeplink("tracker-token")
        postAll()
        val data = posted("metrixMessage").single().also { assertEquals("deepLinkReAttribution", it.getString("name")) }
            .getJSONObject("data")
        assertEquals("tracker-token", data.getString("metrix_token"))
        assertEquals(component.sessionManager().lastSessionTime.toMillis().toString(), data.getString("last_session"))
        assertTrue(data.getString("last_session").toLong() > 0)
    }
}
