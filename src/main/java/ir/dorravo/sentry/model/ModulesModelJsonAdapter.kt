/*
 * Reads and writes ModulesModel as a JSON object with one key. fromJson skips every other key and
 * keeps the default version when the key is missing. toJson always writes the key, passing the
 * value through a nullable string adapter.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ModulesModelJsonAdapter(moshi: Moshi) : JsonAdapter<ModulesModel>() {
    /**
     * With a single-entry table, selectName returns 0 for the known key and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Metrix")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "metrixVersion"
    )

    override fun fromJson(reader: JsonReader): ModulesModel {
        reader.beginObject()
        var metrixVersion: String? = null
        var metrixVersionSet = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    metrixVersion = nullableStringAdapter.fromJson(reader)
                    metrixVersionSet = true
                }
            }
        }
        reader.endObject()
        val default = ModulesModel()
        // An explicit null sets the version to null, while a missing key keeps the default; if the
        // key repeats, the last value read wins.
        return default.copy(
            metrixVersion = if (metrixVersionSet) metrixVersion else default.metrixVersion
        )
    }

    override fun toJson(writer: JsonWriter, value: ModulesModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.let {
            it.beginObject()
            it.name("Metrix")
            nullableStringAdapter.toJson(it, value.metrixVersion)
            it.endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(ModulesModel)"
}
