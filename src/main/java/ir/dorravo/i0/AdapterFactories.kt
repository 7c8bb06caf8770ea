/*
 * Lets Moshi read and write the abstract ParcelEvent by dispatching on each event's concrete
 * class. Writing delegates to the adapter of the value's runtime class. Reading looks ahead at the
 * object's "type" field to choose the class, then reads the object with that class's adapter.
 */
package ir.dorravo.i0

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.events.ParcelEvent
import ir.dorravo.messaging.CustomParcelEvent
import ir.dorravo.messaging.EventRestoreException
import ir.dorravo.messaging.ParcelRevenue
import ir.dorravo.messaging.SessionStartParcelEvent
import ir.dorravo.messaging.SessionStopParcelEvent
import ir.dorravo.messaging.SystemParcelEvent

object AdapterFactories {
    /** ParcelEvent is abstract: each event is written by the adapter of its own class, read by its "type". */
    val instance = JsonAdapter.Factory { type, annotations, moshi ->
        if (annotations.isEmpty() && Types.getRawType(type) == ParcelEvent::class.java) ParcelEventAdapter(moshi) else null
    }

    /**
     * The factory matches ParcelEvent itself and not its subclasses. The per-class lookups below
     * therefore reach those classes' own adapters and never loop back to this one.
     */
    private class ParcelEventAdapter(private val moshi: Moshi) : JsonAdapter<ParcelEvent>() {
        override fun toJson(writer: JsonWriter, value: ParcelEvent?) {
            if (value == null) writer.nullValue()
            else moshi.adapter(value.javaClass).toJson(writer, value)
        }

        override fun fromJson(reader: JsonReader): ParcelEvent? {
            // peekJson reads a copy ahead without consuming anything, so the whole object is still
            // there for the chosen adapter. A value that is not an object, or has no type, falls
            // to the exception below.
            val type = (reader.peekJson().readJsonValue() as? Map<*, *>)?.get("type")
            // An unknown type throws EventRestoreException. EventStore's load catches it and skips
            // that entry.
            val eventClass = when (type) {
                "sessionStart" -> SessionStartParcelEvent::class.java
                "sessionStop" -> SessionStopParcelEvent::class.java
                "custom" -> CustomParcelEvent::class.java
                "revenue" -> ParcelRevenue::class.java
                "metrixMessage" -> SystemParcelEvent::class.java
                else -> throw EventRestoreException("Unknown event type: $type", null)
            }
            return moshi.adapter(eventClass).fromJson(reader)
        }
    }
}
