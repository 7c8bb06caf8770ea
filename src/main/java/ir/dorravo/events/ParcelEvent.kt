package ir.dorravo.events

import ir.dorravo.messaging.EventType
import ir.dorravo.utils.Time

/** An event as it is stored and posted: the Event without its send priority. */
abstract class ParcelEvent {
    abstract val type: EventType
    abstract val id: String
    abstract val time: Time
}
