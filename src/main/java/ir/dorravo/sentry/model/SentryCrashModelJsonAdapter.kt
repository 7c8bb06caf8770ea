/*
 * Serialises SentryCrashModel to and from a JSON object with seven keys. The constructor takes one
 * adapter per field type from the given Moshi. Nested ModulesModel, ContextModel, TagsModel,
 * ExtrasModel and ExceptionModel values are therefore converted by whatever adapters that Moshi
 * resolves for them. fromJson accepts the keys in any order, keeps the last value for a repeated
 * key and skips unknown keys. It builds the result by copying the seen values onto
 * SentryCrashModel(). toJson emits all seven keys in the declared order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class SentryCrashModelJsonAdapter(moshi: Moshi) : JsonAdapter<SentryCrashModel>() {
    /**
     * Positions in this list are the when branch numbers in fromJson; inserting a key here shifts
     * every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("message",
                    "release",
                    "modules",
                    "contexts",
                    "tags",
                    "extra",
                    "sentry.interfaces.Exception")

    /**
     * Shared by message and release, since both are nullable strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "message")

    private val nullableModulesModelAdapter: JsonAdapter<ModulesModel?> = moshi
        .adapter(ModulesModel::class.java, emptySet(), "modules")

    private val nullableContextModelAdapter: JsonAdapter<ContextModel?> = moshi
        .adapter(ContextModel::class.java, emptySet(), "contexts")

    private val nullableTagsModelAdapter: JsonAdapter<TagsModel?> = moshi.adapter(TagsModel::class.java, emptySet(),
        "tags")

    private val nullableExtrasModelAdapter: JsonAdapter<ExtrasModel?> = moshi.adapter(ExtrasModel::class.java,
        emptySet(), "extra")

    /**
     * Types.newParameterizedType builds the List<ExceptionModel> type, so Moshi supplies a list
     * adapter that applies the ExceptionModel adapter to each element.
     */
    private val nullableListOfExceptionModelAdapter: JsonAdapter<List<ExceptionModel>?> =
         moshi.adapter(Types.newParameterizedType(List::class.java, ExceptionModel::class.java), emptySet(),
        "exception")

    override fun fromJson(reader: JsonReader): SentryCrashModel {
        var message: String? = null
        var release: String? = null
        var modules: ModulesModel? = null
        var contexts: ContextModel? = null
        var tags: TagsModel? = null
        var extra: ExtrasModel? = null
        var exception: List<ExceptionModel>? = null

        // Every SentryCrashModel default is null, so for these fields an absent key and an
        // explicit JSON null both end up as null.
        var messageSet: Boolean = false
        var releaseSet: Boolean = false
        var modulesSet: Boolean = false
        var contextsSet: Boolean = false
        var tagsSet: Boolean = false
        var extraSet: Boolean = false
        var exceptionSet: Boolean = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    messageSet = true
                }
                1 -> {
                    release = nullableStringAdapter.fromJson(reader)
                    releaseSet = true
                }
                2 -> {
                    modules = nullableModulesModelAdapter.fromJson(reader)
                    modulesSet = true
                }
                3 -> {
                    contexts = nullableContextModelAdapter.fromJson(reader)
                    contextsSet = true
                }
                4 -> {
                    tags = nullableTagsModelAdapter.fromJson(reader)
                    tagsSet = true
                }
                5 -> {
                    extra = nullableExtrasModelAdapter.fromJson(reader)
                    extraSet = true
                }
                6 -> {
                    exception = nullableListOfExceptionModelAdapter.fromJson(reader)
                    exceptionSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // An unmatched name is still unread after selectName returns -1. skipName and
                    // skipValue drop that name and its whole value, however deeply nested.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The defaults come from the no-argument constructor, so a field added later with a
        // non-null default keeps that default when its key is missing.
        val result = SentryCrashModel()
        return result.copy(
            message = if (messageSet) message
                        else result.message,
            release = if (releaseSet) release else result.release,
            modules = if (modulesSet) modules else result.modules,
            contexts = if (contextsSet) contexts else result.contexts,
            tags = if (tagsSet) tags else result.tags,
            extra = if (extraSet) extra else result.extra,
            exception = if (exceptionSet) exception
                        else result.exception
        )
    }

    override fun toJson(writer: JsonWriter, value: SentryCrashModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)

        writer.name("release")
        nullableStringAdapter.toJson(writer, value.release)

        writer.name("modules")
        nullableModulesModelAdapter.toJson(writer, value.modules)

        writer.name("contexts")
        nullableContextModelAdapter.toJson(writer, value.contexts)

        writer.name("tags")
        nullableTagsModelAdapter.toJson(writer, value.tags)

        writer.name("extra")
        nullableExtrasModelAdapter.toJson(writer, value.extra)

        // The written key must match the options entry exactly, dots included, or the output
        // cannot be read back into exception.
        writer.name("sentry.interfaces.Exception")
        nullableListOfExceptionModelAdapter.toJson(writer, value.exception)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SentryCrashModel)"
    }
}
