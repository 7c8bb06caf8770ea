/*
 * Base type for tracked events carrying a type, slug, time and send priority. Two events are equal
 * exactly when their slugs match, and hash codes follow the slug.
 */
package ir.dorravo.events

import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.SendPriority
import ir.dorravo.utils.Time

abstract class Event {

    abstract val type: EventType

    abstract val slug: String

    abstract val time: Time

    abstract val priority: SendPriority

    override fun equals(other: Any?): Boolean {
        return other is Event && this.slug == other.slug
    }

    override fun hashCode(): Int {
        return this.slug.hashCode()
    }
}
