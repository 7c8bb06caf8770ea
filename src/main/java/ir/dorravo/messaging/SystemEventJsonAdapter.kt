/*
 * Converts SystemEvent to and from JSON with one Moshi adapter per field type, created once when
 * the adapter is constructed. fromJson gathers keys in any order into nullable locals, refuses
 * explicit nulls and ignores unknown keys. Only after the object closes does it demand that every
 * field except type was present. toJson emits the six keys in a fixed order, so the key strings
 * here and the @Json names on SystemEvent must stay in step.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time

internal class SystemEventJsonAdapter(moshi: Moshi) : JsonAdapter<SystemEvent>() {
    /**
     * Positions 0 to 5 in this table are the branch numbers used in fromJson, so the two must
     * change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id",
            "timestamp", "sendPriority", "name", "data")

    private val eventTypeAdapter: JsonAdapter<EventType> =
            moshi.adapter(EventType::class.java, emptySet(), "type")

    /**
     * Used for the single String field, id; the "id" argument only labels Moshi's messages.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "id")

    private val timeAdapter: JsonAdapter<Time> =
            moshi.adapter(Time::class.java, emptySet(), "time")

    private val sendPriorityAdapter: JsonAdapter<SendPriority> =
            moshi.adapter(SendPriority::class.java, emptySet(), "sendPriority")

    private val metrixMessageAdapter: JsonAdapter<MetrixMessage> =
            moshi.adapter(MetrixMessage::class.java, emptySet(), "messageName")

    /**
     * Built from a parameterized Map<String, String> type because generic arguments are erased at
     * runtime and Moshi needs them to pick the key and value adapters.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    String::class.java), emptySet(), "data")

    override fun fromJson(reader: JsonReader): SystemEvent {
        // A null after the loop means the key was absent; a repeated key simply overwrites the
        // earlier value.
        var type: EventType? = null
        var id: String? = null
        var time: Time? = null
        var sendPriority: SendPriority? = null
        var messageName: MetrixMessage? = null
        var data: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = eventTypeAdapter.fromJson(reader)
                    // An explicit null fails even for type, whose absence is tolerated further
                    // down.
                    if (type == null) {
                        throw JsonDataException("Non-null value 'type' was null at " + reader.path)
                    }
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                    }
                }
                2 -> {
                    time = timeAdapter.fromJson(reader)
                    if (time == null) {
                        throw JsonDataException("Non-null value 'time' was null at " + reader.path)
                    }
                }
                3 -> {
                    sendPriority = sendPriorityAdapter.fromJson(reader)
                    if (sendPriority == null) {
                        throw JsonDataException("Non-null value 'sendPriority' was null at " +
                                reader.path)
                    }
                }
                4 -> {
                    messageName = metrixMessageAdapter.fromJson(reader)
                    if (messageName == null) {
                        throw JsonDataException("Non-null value 'messageName' was null at " + reader.path)
                    }
                }
                5 -> {
                    data = mapOfStringStringAdapter.fromJson(reader)
                    // An empty object for "data" passes; only null or absence fails.
                    if (data == null) {
                        throw JsonDataException("Non-null value 'data' was null at " + reader.path)
                    }
                }
                -1 -> {
                    // -1 marks a key outside options; the name and the value are both skipped so
                    // the next hasNext sees the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Presence is only knowable once every key has been read, so these checks follow
        // endObject; messageName is reported by its property name, though its JSON key is "name".
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at " + reader.path)
        }

        if (time == null) {
            throw JsonDataException("Required property 'time' missing at " + reader.path)
        }

        if (sendPriority == null) {
            throw JsonDataException("Required property 'sendPriority' missing at " + reader.path)
        }

        if (messageName == null) {
            throw JsonDataException("Required property 'messageName' missing at " + reader.path)
        }

        if (data == null) {
            throw JsonDataException("Required property 'data' missing at " + reader.path)
        }

        // A missing "type" becomes METRIX_MESSAGE, matching the data class default.
        return SystemEvent(type ?: EventType.METRIX_MESSAGE, id, time, sendPriority,
                messageName, data)
    }

    override fun toJson(writer: JsonWriter, value: SystemEvent?) {
        // Null input throws; wrapping with nullSafe() is the way to serialize a nullable
        // SystemEvent.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
        writer.name("sendPriority")
        sendPriorityAdapter.toJson(writer, value.sendPriority)
        // messageName goes out under "name", the same key fromJson reads at position 4.
        writer.name("name")
        metrixMessageAdapter.toJson(writer, value.messageName)
        writer.name("data")
        mapOfStringStringAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    /**
     * 39 is just the builder's initial capacity for the fixed label.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("SystemEvent").append(')')
    }
}
