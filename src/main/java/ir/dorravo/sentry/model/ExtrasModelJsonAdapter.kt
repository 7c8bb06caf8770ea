/*
 * Reads and writes ExtrasModel as a JSON object keyed "events count" and "uses Proguard". fromJson
 * matches keys against a fixed option table and skips any other key. It falls back to a default
 * instance for keys that never appear. toJson writes both keys in the same order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ExtrasModelJsonAdapter(moshi: Moshi) : JsonAdapter<ExtrasModel>() {
    /**
     * These strings must match the JSON keys exactly, spaces and case included; their order gives
     * selectName's indices 0 and 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "events count",
        "uses Proguard"
    )
    /**
     * javaObjectType asks Moshi for the boxed Integer adapter, which accepts a JSON null, so
     * eventsCount can read back as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "eventsCount"
    )
    private val nullableBooleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(), "usesProguard"
        )

    override fun fromJson(reader: JsonReader): ExtrasModel {
        reader.beginObject()
        var eventsCount: Int? = null
        var eventsCountSet = false
        var usesProguard: Boolean? = null
        var usesProguardSet = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown name is not consumed by selectName, so it is skipped before its
                    // value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    eventsCount = nullableIntAdapter.fromJson(reader)
                    eventsCountSet = true
                }
                1 -> {
                    usesProguard = nullableBooleanAdapter.fromJson(reader)
                    usesProguardSet = true
                }
            }
        }
        reader.endObject()
        val default = ExtrasModel()
        // For {"events count":null} the flag is set and eventsCount becomes null; for {} it keeps
        // the default's value, and a repeated key keeps its last value.
        return default.copy(
            eventsCount = if (eventsCountSet) eventsCount else default.eventsCount,
            usesProguard = if (usesProguardSet) usesProguard else default.usesProguard
        )
    }

    override fun toJson(writer: JsonWriter, value: ExtrasModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.let {
            it.beginObject()
            it.name("events count")
            nullableIntAdapter.toJson(it, value.eventsCount)

            it.name("uses Proguard")
            nullableBooleanAdapter.toJson(it, value.usesProguard)
            it.endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(ExtrasModel)"
}
