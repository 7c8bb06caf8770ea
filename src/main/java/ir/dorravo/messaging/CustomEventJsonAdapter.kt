/*
 * A Moshi adapter that reads and writes CustomEvent's nine JSON keys. It gets one delegate adapter
 * per value type from the supplied Moshi once, at construction. fromJson collects values into
 * nullable locals while it scans keys and throws as soon as a value is an explicit null. After the
 * scan it throws for any required field still missing. toJson writes every key in a fixed order
 * under the same names fromJson reads, including "timestamp" for the time property, so toJson
 * output reads back through fromJson.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time

class CustomEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CustomEvent>() {
    /**
     * The position of each name in this list is the index selectName returns, so the when branches
     * 0 to 8 must follow this order. Reordering one without the other routes values into the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "sessionId",
            "sessionNum", "timestamp", "sendPriority", "name", "attributes", "metrics")

    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
            emptySet(), "type")

    /**
     * One String adapter serves id, sessionId and name in both directions.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "sessionNum")

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java, emptySet(),
            "time")

    private val sendPriorityAdapter: JsonAdapter<SendPriority> =
            moshi.adapter(SendPriority::class.java, emptySet(), "sendPriority")

    private val mapOfStringNullableStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            String::class.java), emptySet(), "attributes")

    /**
     * Double's object type is used because a Map type argument must be a reference type, not
     * primitive double.
     */
    private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Double::class.javaObjectType), emptySet(), "metrics")

    override fun toString(): String = "GeneratedJsonAdapter(CustomEvent)"

    /**
     * If a key appears twice, it is read twice and the later value wins. A key that is present
     * with a null value throws at once and never reaches the missing-field fallback.
     */
    override fun fromJson(reader: JsonReader): CustomEvent? {
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var sendPriority: SendPriority? = null
        var name: String? = null
        var attributes: Map<String, String>? = null
        var metrics: Map<String, Double>? = null
        // type is the only optional field. When its key is absent, it stays null and the result
        // falls back to CUSTOM.
        var type: EventType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                }
                1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                2 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")
                3 -> sessionNum = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sessionNum' was null at ${reader.path}")
                4 -> time = timeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'time' was null at ${reader.path}")
                5 -> sendPriority = sendPriorityAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sendPriority' was null at ${reader.path}")
                6 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                7 -> {
                    attributes = mapOfStringNullableStringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'attributes' was null at ${reader.path}")
                }
                8 -> metrics = mapOfStringDoubleAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'metrics' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The event is built with CUSTOM and then copied with the parsed type. An object with no
        // "type" key gives CUSTOM, while a present key keeps its parsed value. The missing-field
        // checks run in argument order, so if both id and name are absent, the error names id.
        return CustomEvent(
                type = EventType.CUSTOM,
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                sessionId = sessionId ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
                sessionNum = sessionNum ?: throw JsonDataException("Required property 'sessionNum' missing at ${reader.path}"),
                time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
                sendPriority = sendPriority ?: throw JsonDataException("Required property 'sendPriority' missing at ${reader.path}"),
                name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
                attributes = attributes ?: throw JsonDataException("Required property 'attributes' missing at ${reader.path}"),
                metrics = metrics ?: throw JsonDataException("Required property 'metrics' missing at ${reader.path}")
        ).copy(type = type ?: EventType.CUSTOM)
    }

    /**
     * A null event throws NullPointerException instead of writing JSON null, so callers that need
     * nulls must use the nullSafe wrapper the message names.
     */
    override fun toJson(writer: JsonWriter, event: CustomEvent?) {
        if (event == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, event.type)
        writer.name("id")
        stringAdapter.toJson(writer, event.id)
        writer.name("sessionId")
        stringAdapter.toJson(writer, event.sessionId)
        writer.name("sessionNum")
        intAdapter.toJson(writer, event.sessionNum)
        // Written under "timestamp", which matches index 4 of options, not under the property name
        // time.
        writer.name("timestamp")
        timeAdapter.toJson(writer, event.time)
        writer.name("sendPriority")
        sendPriorityAdapter.toJson(writer, event.sendPriority)
        writer.name("name")
        stringAdapter.toJson(writer, event.name)
        writer.name("attributes")
        mapOfStringNullableStringAdapter.toJson(writer, event.attributes)
        writer.name("metrics")
        mapOfStringDoubleAdapter.toJson(writer, event.metrics)
        writer.endObject()
    }
}
