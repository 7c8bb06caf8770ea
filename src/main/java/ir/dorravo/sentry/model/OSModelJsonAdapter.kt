/*
 * Converts an OSModel to and from a JSON object with the keys name, version, sdkVersion and
 * rooted. fromJson walks the object once, storing each recognised value beside a flag that records
 * whether its key appeared. It then lays only the values that appeared over a default OSModel()
 * through copy. toJson writes the four keys in a fixed order, using one shared string adapter for
 * both name and version. Both directions rely on the same key spellings in options and in the
 * writer calls.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class OSModelJsonAdapter(moshi: Moshi) : JsonAdapter<OSModel>() {
    /**
     * selectName returns the position of the matched key in this list, so the numbered when
     * branches in fromJson must follow this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "version", "sdkVersion", "rooted")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "sdkVersion")

    /**
     * javaObjectType yields the boxed Boolean, so a JSON null for rooted is read as null and kept,
     * not rejected.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(),
        "rooted")

    override fun fromJson(reader: JsonReader): OSModel {
        var name: String? = null
        var version: String? = null
        var sdkVersion: Int? = null
        var rooted: Boolean? = null
        // The flags tell an absent key from an explicit null: {"name": null} sets name to null,
        // while {} keeps whatever OSModel() holds for name.
        var nameSet : Boolean = false
        var versionSet : Boolean = false
        var sdkVersionSet: Boolean = false
        var rootedSet: Boolean = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    nameSet = true
                }
                1 -> {
                    version = nullableStringAdapter.fromJson(reader)
                    versionSet = true
                }
                2 -> {
                    // sdkVersion may not be null; a null value raises JsonDataException carrying
                    // the reader path, such as $.sdkVersion.
                    sdkVersion = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'sdkVersion' was null at " + reader.path)
                    sdkVersionSet = true
                }
                3 -> {
                    rooted = nullableBooleanAdapter.fromJson(reader)
                    rootedSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = OSModel()
        return result.copy(
            name = if (nameSet) name
             else result.name,
            version = if (versionSet) version else result.version,
            sdkVersion = if (sdkVersionSet) sdkVersion as Int
             else result.sdkVersion,
            rooted = if (rootedSet) rooted
             else result.rooted
        )
    }

    override fun toJson(writer: JsonWriter, value: OSModel?) {
        // Callers that may pass a null model must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)

        writer.name("version")
        nullableStringAdapter.toJson(writer, value.version)

        writer.name("sdkVersion")
        intAdapter.toJson(writer, value.sdkVersion)

        writer.name("rooted")
        nullableBooleanAdapter.toJson(writer, value.rooted)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(OSModel)"
    }
}
