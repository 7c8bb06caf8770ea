/*
 * Reads and writes SDKConfigResponseModel as a JSON object with timestamp and config keys. Values
 * go through the Time and SDKConfig adapters taken from Moshi when the adapter is built. fromJson
 * collects both values into locals, skips unknown keys, then builds the model. toJson writes the
 * two keys in a fixed order.
 */
package ir.dorravo.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.internal.SDKConfig
import ir.dorravo.utils.Time

internal class SDKConfigResponseModelJsonAdapter(moshi: Moshi) : JsonAdapter<SDKConfigResponseModel>() {
    /**
     * Index 0 is timestamp and index 1 is config, matching the when branches below.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("timestamp", "config")

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter<Time>(
        Time::class.java,
        emptySet(), "timestamp"
    )

    private val sDKConfigAdapter: JsonAdapter<SDKConfig> = moshi.adapter<SDKConfig>(
        SDKConfig::class.java,
        emptySet(), "config"
    )

    override fun toString(): String = "GeneratedJsonAdapter(SDKConfigResponseModel)"

    override fun fromJson(reader: JsonReader): SDKConfigResponseModel {
        var timestamp: Time? = null
        var config: SDKConfig? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the last value wins. An explicit null throws immediately
            // instead of being treated as absent.
            when (reader.selectName(options)) {
                0 -> timestamp = timeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'timestamp' was null at ${reader.path}"
                )
                1 -> config = sDKConfigAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'config' was null at ${reader.path}"
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys fail only here, so an object holding just a timestamp key reads fully and
        // then throws for config.
        var result = SDKConfigResponseModel(
            timestamp = timestamp ?: throw JsonDataException(
                "Required property 'timestamp' missing at ${reader.path}"
            ),
            config = config ?: throw JsonDataException(
                "Required property 'config' missing at ${reader.path}"
            )
        )
        return result
    }

    /**
     * Null input throws instead of writing JSON null; wrapping the adapter with nullSafe() handles
     * nullable values.
     */
    override fun toJson(writer: JsonWriter, value: SDKConfigResponseModel?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.timestamp)
        writer.name("config")
        sDKConfigAdapter.toJson(writer, value.config)
        writer.endObject()
    }
}
