/*
 * Reads and writes AppModel as a JSON object with the keys app_identifier and app_version, both
 * nullable strings.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AppModelJsonAdapter(moshi: Moshi) : JsonAdapter<AppModel>() {
    /**
     * The position in this list is the index selectName returns: 0 for app_identifier and 1 for
     * app_version.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("app_identifier", "app_version")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "packageName")

    override fun toString(): String = "GeneratedJsonAdapter(AppModel)"

    /**
     * Starts from an AppModel with both fields null, so an absent key stays null. Unknown keys are
     * skipped, and a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): AppModel {
        val result = AppModel()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> result.packageName = nullableStringAdapter.fromJson(reader)
                1 -> result.versionName = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return result
    }

    /**
     * Both keys are always written, as JSON null when a field is null. A null model throws instead
     * of being written as null.
     */
    override fun toJson(writer: JsonWriter, value: AppModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("app_identifier")
        nullableStringAdapter.toJson(writer, value.packageName)
        writer.name("app_version")
        nullableStringAdapter.toJson(writer, value.versionName)
        writer.endObject()
    }
}
