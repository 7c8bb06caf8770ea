/*
 * Reads and writes FrameModel as a JSON object with the keys filename, module, in_app, function
 * and lineno. The three string keys go through one shared nullable adapter and keep explicit
 * nulls, while in_app and lineno use primitive adapters that reject null. fromJson fills keys that
 * never appear from a default instance and builds a new FrameModel through its constructor. toJson
 * writes all five keys in table order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FrameModelJsonAdapter(moshi: Moshi) : JsonAdapter<FrameModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "filename",
        "module",
        "in_app",
        "function",
        "lineno"
    )
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "filename"
    )
    /**
     * javaPrimitiveType gives Moshi's primitive boolean adapter, which does not accept a JSON
     * null, unlike the boxed adapters used for nullable fields; intAdapter below works the same
     * way for ints.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "inApp")
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "lineNumber")

    override fun fromJson(reader: JsonReader): FrameModel {
        reader.beginObject()
        var filename: String? = null
        var filenameSet = false
        var module: String? = null
        var moduleSet = false
        // inApp and lineNumber have no Set flag: since JSON null is refused for them, a null local
        // can only mean the key was absent, and the default is then used.
        var inApp: Boolean? = null
        var function: String? = null
        var functionSet = false
        var lineNumber: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    filename = nullableStringAdapter.fromJson(reader)
                    filenameSet = true
                }
                1 -> {
                    module = nullableStringAdapter.fromJson(reader)
                    moduleSet = true
                }
                2 -> {
                    // The elvis throw turns a null result into a JsonDataException naming the
                    // field and the reader's current path.
                    inApp = booleanAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'inApp' was null at ${reader.path}")
                }
                3 -> {
                    function = nullableStringAdapter.fromJson(reader)
                    functionSet = true
                }
                4 -> {
                    lineNumber = intAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'lineNumber' was null at ${reader.path}")
                }
            }
        }
        reader.endObject()
        val default = FrameModel()
        // FrameModel is a plain class without copy, so a new instance is built; for {"lineno":12}
        // this gives lineNumber 12, inApp false and null for all three strings.
        return FrameModel(
            filename = if (filenameSet) filename else default.filename,
            module = if (moduleSet) module else default.module,
            inApp = inApp ?: default.inApp,
            function = if (functionSet) function else default.function,
            lineNumber = lineNumber ?: default.lineNumber
        )
    }

    override fun toJson(writer: JsonWriter, value: FrameModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.let {
            it.beginObject()
            it.name("filename")
            nullableStringAdapter.toJson(it, value.filename)

            it.name("module")
            nullableStringAdapter.toJson(it, value.module)

            it.name("in_app")
            // inApp and lineNumber are non-null properties, so the in_app and lineno keys always
            // carry a value, unlike the string keys, which may be written as null.
            booleanAdapter.toJson(it, value.inApp)

            it.name("function")
            nullableStringAdapter.toJson(it, value.function)

            it.name("lineno")
            intAdapter.toJson(it, value.lineNumber)
            it.endObject()
        }
    }

    override fun toString(): String = "GeneratedJsonAdapter(FrameModel)"
}
