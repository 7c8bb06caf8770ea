/*
 * Reads and writes ExceptionModel as a JSON object with the keys type, value, module and
 * stacktrace. fromJson makes one pass over the object. It matches each key against a fixed option
 * table and passes the value to either a shared string adapter or a StackTraceModel adapter, then
 * fills any missing field from a default instance. toJson writes the four keys in that same order
 * through the same two adapters.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ExceptionModelJsonAdapter(moshi: Moshi) : JsonAdapter<ExceptionModel>() {
    /**
     * The position of each key here is the index selectName returns, so the when branches in
     * fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "value",
        "module",
        "stacktrace"
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "type"
    )
    private val nullableStackTraceModelAdapter: JsonAdapter<StackTraceModel> =
        moshi.adapter(
            StackTraceModel::class.java,
            emptySet(), "stacktrace"
        )

    override fun fromJson(reader: JsonReader): ExceptionModel {
        reader.beginObject()
        var type: String? = null
        // Each Set flag tells an explicit JSON null apart from an absent key: {"type":null} gives
        // a null type, while {} keeps the default's type.
        var typeSet = false
        var value: String? = null
        var valueSet = false
        var module: String? = null
        var moduleSet = false
        var stacktrace: StackTraceModel? = null
        var stacktraceSet = false
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 without consuming an unknown name, so the name is
                    // skipped first, then its whole value, however deeply nested.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    typeSet = true
                }
                1 -> {
                    value = nullableStringAdapter.fromJson(reader)
                    valueSet = true
                }
                2 -> {
                    module = nullableStringAdapter.fromJson(reader)
                    moduleSet = true
                }
                3 -> {
                    stacktrace = nullableStackTraceModelAdapter.fromJson(reader)
                    stacktraceSet = true
                }
            }
        }
        reader.endObject()
        // A repeated key keeps its last value because each branch overwrites its local; fields
        // whose key never appeared come from this no-argument instance.
        val default = ExceptionModel()
        return default.copy(
            type = if (typeSet) type else default.type,
            value = if (valueSet) value else default.value,
            module = if (moduleSet) module else default.module,
            stacktrace = if (stacktraceSet) stacktrace else default.stacktrace
        )
    }

    override fun toJson(writer: JsonWriter, value: ExceptionModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.let {
            it.beginObject()
            it.name("type")
            nullableStringAdapter.toJson(it, value.type)

            it.name("value")
            nullableStringAdapter.toJson(it, value.value)

            it.name("module")
            nullableStringAdapter.toJson(it, value.module)

            it.name("stacktrace")
            nullableStackTraceModelAdapter.toJson(it, value.stacktrace)
            it.endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(ExceptionModel)"
}
