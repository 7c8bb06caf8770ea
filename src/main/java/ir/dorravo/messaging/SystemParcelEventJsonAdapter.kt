/*
 * Reads and writes SystemParcelEvent as a JSON object with the keys type, id, timestamp, name and
 * data, handing each value to a Moshi adapter built once when the adapter is constructed. fromJson
 * accepts the keys in any order and gathers them into nullable locals. It rejects an explicit null
 * as soon as it is read, and a missing required key only after the object closes, then builds the
 * event. toJson always writes all five keys in one fixed order.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time

class SystemParcelEventJsonAdapter(
        moshi: Moshi
) : JsonAdapter<SystemParcelEvent>() {
    /**
     * selectName returns a name's position in this list, so 0 means type and 4 means data;
     * reordering it breaks the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "type", "id", "timestamp", "name", "data")
    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
            kotlin.collections.emptySet(), "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            kotlin.collections.emptySet(), "id")
    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java,
            kotlin.collections.emptySet(), "time")
    private val metrixMessageAdapter: JsonAdapter<MetrixMessage> = moshi.adapter(MetrixMessage::class.java,
            kotlin.collections.emptySet(), "messageName")
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java,
            String::class.java, String::class.java), kotlin.collections.emptySet(), "data")

    override fun fromJson(reader: JsonReader): SystemParcelEvent {
        var type: EventType? = null
        var id: String? = null
        var time: Time? = null
        var messageName: MetrixMessage? = null
        var data: Map<String, String>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again and its later value replaces the earlier one.
            when (reader.selectName(options)) {
                0 -> type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'type' was null at ${reader.path}")
                1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'id' was null at ${reader.path}")
                2 -> time = timeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'time' was null at ${reader.path}")
                3 -> messageName = metrixMessageAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'messageName' was null at ${reader.path}")
                4 -> data = mapOfStringStringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'data' was null at ${reader.path}")
                -1 -> {
                    // Keys not in options yield -1 and are dropped together with their values, so
                    // extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Named arguments are evaluated in the order written, so if both id and data are absent
        // the error reports id.
        val result = SystemParcelEvent(
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
                messageName = messageName ?: throw JsonDataException("Required property 'messageName' missing at ${reader.path}"),
                data = data ?: throw JsonDataException("Required property 'data' missing at ${reader.path}")
        )
        // A missing type keeps the constructor's default
        return result.copy(type = type ?: result.type)
    }

    /**
     * A null event throws instead of writing JSON null; nullable positions need nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: SystemParcelEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key names written here match those fromJson selects, so output from toJson can be
        // read back by fromJson.
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
        writer.name("name")
        metrixMessageAdapter.toJson(writer, value.messageName)
        writer.name("data")
        mapOfStringStringAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SystemParcelEvent)"
    }
}
