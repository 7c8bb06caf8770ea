/*
 * Converts CustomParcelEvent to and from JSON by hand. Per-type adapters are fetched from Moshi
 * once, in the constructor. fromJson streams the object's keys, matches each one to an index in
 * options, decodes its value with the matching adapter, and builds the event once the object ends.
 * toJson writes all eight fields in a fixed order. Unknown keys are skipped, a missing type falls
 * back to CUSTOM, and every other field is required.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time

@Suppress("DEPRECATION")
class CustomParcelEventJsonAdapter(
        moshi: Moshi
) : JsonAdapter<CustomParcelEvent>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson depend on this order; time is read under "timestamp".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id",
            "sessionId", "sessionNum", "timestamp", "name", "attributes", "metrics")

    /**
     * The last argument names the property so Moshi can label lookup errors.
     */
    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
            emptySet(), "type")

    /**
     * A single String adapter is shared by id, sessionId and name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    /**
     * Built from the primitive int type, yet fromJson still returns a boxed Int?, which is why the
     * null check below works.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "sessionNum")

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java,
            emptySet(), "time")

    private val mapOfStringNullableStringAdapter: JsonAdapter<Map<String, String>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    String::class.java), emptySet(), "attributes")

    /**
     * Boxed Double is used because map values cannot be primitives.
     */
    private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    Double::class.javaObjectType), emptySet(), "metrics")

    override fun toString(): String = "GeneratedJsonAdapter(CustomParcelEvent)"

    /**
     * Each local starts as null to track whether its key was seen. An explicit JSON null throws at
     * once, while an absent key is only caught after the loop.
     */
    override fun fromJson(reader: JsonReader): CustomParcelEvent {
        var type: EventType? = null
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var name: String? = null
        var attributes: Map<String, String>? = null
        var metrics: Map<String, Double>? = null
        reader.beginObject()
        // If a key appears twice, the later value wins, because each branch simply reassigns its
        // local.
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key not listed there.
            when (reader.selectName(options)) {
                0 -> {
                    type = eventTypeAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                }
                1 -> {
                    id = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                }
                2 -> {
                    sessionId = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")
                }
                3 -> {
                    sessionNum = intAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'sessionNum' was null at ${reader.path}")
                }
                4 -> {
                    time = timeAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'time' was null at ${reader.path}")
                }
                5 -> {
                    name = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                }
                6 -> {
                    attributes = mapOfStringNullableStringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'attributes' was null at ${reader.path}")
                }
                7 -> {
                    metrics = mapOfStringDoubleAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'metrics' was null at ${reader.path}")
                }
                -1 -> {
                    // Both the name and its value must be consumed to move past an unknown key;
                    // for example, "extra": [1,2] is dropped whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The named arguments are evaluated in the order written. For input {"id":"a"}, id passes,
        // type defaults to CUSTOM, and the exception names sessionId.
        return CustomParcelEvent(
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                type = type ?: EventType.CUSTOM,
                sessionId = sessionId ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
                sessionNum = sessionNum ?: throw JsonDataException("Required property 'sessionNum' missing at ${reader.path}"),
                time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
                name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
                attributes = attributes
                        ?: throw JsonDataException("Required property 'attributes' missing at ${reader.path}"),
                metrics = metrics
                        ?: throw JsonDataException("Required property 'metrics' missing at ${reader.path}")
        )
    }

    /**
     * This adapter rejects a null value; callers needing nulls must use nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: CustomParcelEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // type is always written, even when it is CUSTOM, so reading the output back gives the
        // same event.
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)

        writer.name("id")
        stringAdapter.toJson(writer, value.id)

        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)

        writer.name("sessionNum")
        intAdapter.toJson(writer, value.sessionNum)

        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)

        writer.name("name")
        stringAdapter.toJson(writer, value.name)

        writer.name("attributes")
        mapOfStringNullableStringAdapter.toJson(writer, value.attributes)

        writer.name("metrics")
        mapOfStringDoubleAdapter.toJson(writer, value.metrics)

        writer.endObject()
    }
}
