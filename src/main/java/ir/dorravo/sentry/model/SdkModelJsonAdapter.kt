/*
 * Reads and writes SdkModel as a JSON object with the keys versionName, versionCode and engine.
 * fromJson records each known value and whether its key appeared, and skips unknown keys. It then
 * copies only the seen values onto SdkModel(), so a missing versionCode stays 0. toJson writes all
 * three keys in the same order as the options list.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SdkModelJsonAdapter(moshi: Moshi) : JsonAdapter<SdkModel>() {
    /**
     * The key is engine, not engineName, and it is the third option that fills engineName; branch
     * 2 in fromJson depends on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("versionName", "versionCode", "engine")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "versionName")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "versionCode")

    override fun fromJson(reader: JsonReader): SdkModel {
        var versionName: String? = null
        var versionCode: Int? = null
        var engineName: String? = null
        var versionNameSet = false
        var versionCodeSet = false
        var engineSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    versionName = nullableStringAdapter.fromJson(reader)
                    versionNameSet = true
                }
                1 -> {
                    // versionCode must be a number; a JSON null raises JsonDataException instead
                    // of falling back to 0.
                    versionCode = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'versionCode' was null at " + reader.path)
                    versionCodeSet = true
                }
                2 -> {
                    engineName = nullableStringAdapter.fromJson(reader)
                    engineSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unread, so skipName above and this
                    // skipValue together discard the whole pair. A repeated known key simply
                    // overwrites the earlier value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = SdkModel()
        return result.copy(
            versionName = if (versionNameSet) versionName
             else result.versionName,
            versionCode = if (versionCodeSet) versionCode as Int
             else result.versionCode,
            engineName = if (engineSet) engineName
             else result.engineName
        )
    }

    override fun toJson(writer: JsonWriter, value: SdkModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("versionName")
        nullableStringAdapter.toJson(writer, value.versionName)

        writer.name("versionCode")
        intAdapter.toJson(writer, value.versionCode)

        writer.name("engine")
        nullableStringAdapter.toJson(writer, value.engineName)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SdkModel)"
    }
}
