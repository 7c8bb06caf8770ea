/*
 * Turns app calls into events and hands them to the post office for sending. Custom events and
 * user attributes are first checked against the configured count and byte-length limits, and are
 * dropped with a warning if they exceed them. Custom and session-stop events take their session id
 * and number from the session id provider. Push tokens and deeplinks become system messages. User
 * attributes are never published here; they are stored in the user configuration.
 */
package ir.dorravo.events

import android.util.Log
import ir.dorravo.UserConfiguration
import ir.dorravo.common.ConfigDefaults
import ir.dorravo.common.Lifecycle
import ir.dorravo.common.RxUtils
import ir.dorravo.messaging.CustomEvent
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.MetrixMessage
import ir.dorravo.messaging.SendPriority
import ir.dorravo.messaging.SessionStopEvent
import ir.dorravo.messaging.SystemEvent
import ir.dorravo.session.SessionActivity
import ir.dorravo.sessionflow.LastSessionHolder
import ir.dorravo.sessionflow.SessionIdProvider
import ir.dorravo.utils.IdGenerator
import ir.dorravo.utils.Time
import ir.dorravo.utils.log.Logger
import javax.inject.Inject

internal class EventTracker @Inject constructor(
    private val postOffice: PostOffice,
    private val sessionIdProvider: SessionIdProvider,
    lifecycle: Lifecycle,
    private val metrixConfig: ConfigDefaults,
    private val userConfiguration: UserConfiguration,
    private val lastSessionHolder: LastSessionHolder
) {


    /**
     * Publishes a custom event with a newly generated id, the current time and WHENEVER priority.
     * A null attribute map is validated and sent as an empty map.
     */
    fun trackCustomEvent(slug: String, attributes: Map<String, String>?) {
        if (!validateAttributes(attributes.orEmpty())) {
            Logger.warn(
                "Event",
                "Event attributes exceed the limits. The event will be ignored",
                "EventName" to slug
            )
            Log.w(
                "Metrix",
                "Event attributes exceed the Metrix limits. The event will be ignored. Event slug: $slug"
            )
            // An over-limit event is dropped whole, not trimmed to fit.
            return
        }
        Logger.info("Event", "New custom event received", "Slug" to slug, "Attributes" to attributes)
        val id = IdGenerator.generateId(12)
        // Session id and number are each read only after refresh() has run.
        sessionIdProvider.refresh()
        val sessionId = sessionIdProvider.sessionId
        sessionIdProvider.refresh()
        val sessionNum = sessionIdProvider.sessionNumber
        postOffice.publishEvent(
            CustomEvent(
                type = EventType.CUSTOM,
                id = id,
                sessionId = sessionId,
                sessionNum = sessionNum,
                time = RxUtils.now(),
                sendPriority = SendPriority.WHENEVER,
                name = slug,
                attributes = attributes.orEmpty(),
                metrics = mapOf()
            )
        )
    }

    /**
     * Merges valid attributes into the stored user attributes. Existing keys take the new values,
     * and keys absent from the map are kept. Null passes the check as an empty map and changes
     * nothing.
     */
    fun setUserAttributes(attributes: Map<String, String>?) {
        if (!validateAttributes(attributes.orEmpty())) {
            Logger.warn(
                "Event",
                "User attributes exceed the limits. They will be ignored."
            )
            Log.w(
                "Metrix",
                "User attributes exceed the Metrix limits. They will be ignored."
            )
            return
        }
        if (attributes != null) {
            userConfiguration.userAttributes.putAll(attributes)
        }
    }

    /**
     * Sends the token as an FCM_TOKEN system message. A null or empty token is ignored without any
     * log.
     */
    fun setPushToken(token: String?) {
        if (!token.isNullOrEmpty())
            postOffice.publishEvent(
                SystemEvent(
                    id = IdGenerator.generateId(12),
                    time = RxUtils.now(),
                    sendPriority = SendPriority.WHENEVER,
                    messageName = MetrixMessage.FCM_TOKEN,
                    data = mapOf("token" to token)
                )
            )
    }

    /**
     * Publishes an IMMEDIATE-priority stop event stamped with the given stop time rather than the
     * current time.
     */
    fun trackSessionStop(sessionFlow: List<SessionActivity>, stopTime: Time) {
        val id = IdGenerator.generateId(12)
        sessionIdProvider.refresh()
        val sessionId = sessionIdProvider.sessionId
        sessionIdProvider.refresh()
        val sessionNum = sessionIdProvider.sessionNumber
        // Screen names keep the order of sessionFlow. Duration is the sum of all activity
        // durations, so 1000 and 2500 give 3500. An empty flow gives an empty list and 0.
        val sessionApplications = sessionFlow.map { it.name }
        val sessionScreenTimes = sessionFlow.map { it.duration }
        postOffice.publishEvent(
            SessionStopEvent(
                type = EventType.SESSION_STOP,
                id = id,
                sessionId = sessionId,
                sessionNum = sessionNum,
                time = stopTime,
                sendPriority = SendPriority.IMMEDIATE,
                screenFlow = sessionApplications,
                duration = sessionScreenTimes.sum()
            )
        )
    }


    /**
     * True only if the map has at most maxEventAttributesCount entries and every key and value is
     * at most maxEventAttributesLength bytes in UTF-8. A two-letter Persian key therefore counts
     * as 4 bytes. An empty map always passes.
     */
    private fun validateAttributes(attributes: Map<String, String>): Boolean {
        return attributes.size <= metrixConfig.config.maxEventAttributesCount
                && attributes.all { (key, value) ->
            key.toByteArray().size <= metrixConfig.config.maxEventAttributesLength
                    && (value?.toByteArray()?.size ?: 0) <= metrixConfig.config.maxEventAttributesLength
        }
    }


    /**
     * Requests re-attribution by sending the deeplink together with the last session time in
     * milliseconds as a string. Null or empty deeplinks are ignored.
     */
    fun trackDeeplink(deeplink: String?) {
        if (!deeplink.isNullOrEmpty()) {
            Logger.info(
                "Attribution",
                "Deeplink received. Calling for reAttribution"
            )
            postOffice.publishEvent(
                SystemEvent(
                    id = IdGenerator.generateId(12),
                    time = RxUtils.now(),
                    sendPriority = SendPriority.WHENEVER,
                    messageName = MetrixMessage.DEEPLINK_RE_ATTRIBUTION,
                    data = mapOf(
                        "metrix_token" to deeplink,
                        "last_session" to lastSessionHolder.lastSession.toMillis().toString()
                    )
                )
            )
        }
    }
}
