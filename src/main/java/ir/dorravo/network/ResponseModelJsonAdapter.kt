/*
 * Turns ResponseModel into JSON and back, one property at a time. Reading walks the object's keys
 * and matches each one against a fixed table of names. It hands each value to a String or Time
 * adapter taken from Moshi, and builds the model only after the object closes. Writing emits all
 * four keys in a fixed order using the same adapters.
 */
package ir.dorravo.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.utils.Time

internal class ResponseModelJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseModel>() {
    /**
     * The order of these names sets the indexes that selectName returns: status is 0 and timestamp
     * is 3. If you reorder them, the when branches below must change to match.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("status", "description", "userId", "timestamp")

    /**
     * One String adapter is shared by status, description and userId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(), "status"
    )

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter<Time>(
        Time::class.java,
        emptySet(), "timestamp"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ResponseModel)"

    override fun fromJson(reader: JsonReader): ResponseModel {
        var status: String? = null
        var description: String? = null
        var userId: String? = null
        var timestamp: Time? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the last value wins, because each match overwrites the local
            // variable. An explicit JSON null throws at once instead of counting as missing.
            when (reader.selectName(options)) {
                0 -> status = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'status' was null at ${reader.path}"
                )
                1 -> description = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'description' was null at ${reader.path}"
                )
                2 -> userId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'userId' was null at ${reader.path}"
                )
                3 -> timestamp = timeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'timestamp' was null at ${reader.path}"
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including nested objects or arrays, so
                    // an unknown field never fails the read.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are detected only here, after the whole object has been read. Properties
        // are checked in declared order, so {"status":"ok"} fails on description first.
        var result = ResponseModel(
            status = status ?: throw JsonDataException(
                "Required property 'status' missing at ${reader.path}"
            ),
            description = description ?: throw JsonDataException(
                "Required property 'description' missing at ${reader.path}"
            ),
            userId = userId ?: throw JsonDataException(
                "Required property 'userId' missing at ${reader.path}"
            ),
            timestamp = timestamp ?: throw JsonDataException(
                "Required property 'timestamp' missing at ${reader.path}"
            )
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value: ResponseModel?) {
        // A null model is rejected here. Callers who want JSON null written must wrap the adapter
        // with nullSafe().
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("userId")
        stringAdapter.toJson(writer, value.userId)
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }
}
