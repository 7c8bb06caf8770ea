/*
 * Reads and writes a DeviceModel as a flat JSON object of thirteen keys. Each key maps to a
 * property through the options table and one of five value adapters, which are resolved from Moshi
 * at construction. fromJson accepts the keys in any order and keeps each value in a local, plus a
 * flag that records the key was seen. It then builds the result by copying a default DeviceModel.
 * Any field may be absent or null except simulator, which may be absent but not null. toJson
 * writes all thirteen keys in the table's order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceModel>() {
    /**
     * Each key's index in this list is what selectName returns, so the when branches 0 to 12
     * depend on this order. Names must match exactly: "Architecture" must arrive with a capital A,
     * and "family" fills modelFamily.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("model", "family", "Architecture", "manufacturer",
        "orientation", "brand", "memory_size", "free_memory", "low_memory", "simulator", "screen_density",
        "screen_dpi", "screen_resolution")

    /**
     * One nullable string adapter serves all eight string fields; the "model" label only names the
     * field in lookup errors.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "model")

    /**
     * javaObjectType asks for the boxed Long, whose adapter accepts JSON null; the primitive class
     * would give an adapter that does not.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(),
        "memorySize")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "lowMemory")

    /**
     * Boolean::class.java is the primitive boolean, so unlike the boxed adapter above this one is
     * not null-safe.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "simulator")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "screenDensity")

    override fun toString(): String = "GeneratedJsonAdapter(DeviceModel)"
    override fun fromJson(reader: JsonReader): DeviceModel {
        reader.beginObject()
        var model: String? = null
        var modelFamily: String? = null
        var architecture: String? = null
        var manufacturer: String? = null
        var orientation: String? = null
        var brand: String? = null
        var memorySize: Long? = null
        var freeMemory: Long? = null
        var lowMemory: Boolean? = null
        // simulator gets no Set flag; a non-null value in this local is itself the sign that the
        // key was present.
        var simulator: Boolean? = null
        var screenDensity: Int? = null
        var screenDpi: String? = null
        var screenResolution: String? = null
        // A flag turns 1 whenever its key is read, even with a null value, so the copy keeps the
        // default only for keys that never appeared.
        var modelSet = 0
        var modelFamilySet = 0
        var architectureSet = 0
        var manufacturerSet = 0
        var orientationSet = 0
        var brandSet = 0
        var memorySizeSet = 0
        var freeMemorySet = 0
        var lowMemorySet = 0
        var screenDensitySet = 0
        var screenDpiSet = 0
        var screenResolutionSet = 0
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // A key outside the table, such as "battery", makes selectName return -1 and
                    // is discarded with its value.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    model = nullableStringAdapter.fromJson(reader)
                    modelSet = 1
                }

                1 -> {
                    modelFamily = nullableStringAdapter.fromJson(reader)
                    modelFamilySet = 1
                }

                2 -> {
                    architecture = nullableStringAdapter.fromJson(reader)
                    architectureSet = 1
                }

                3 -> {
                    manufacturer = nullableStringAdapter.fromJson(reader)
                    manufacturerSet = 1
                }

                4 -> {
                    orientation = nullableStringAdapter.fromJson(reader)
                    orientationSet = 1
                }

                5 -> {
                    brand = nullableStringAdapter.fromJson(reader)
                    brandSet = 1
                }

                6 -> {
                    memorySize = nullableLongAdapter.fromJson(reader)
                    memorySizeSet = 1
                }

                7 -> {
                    freeMemory = nullableLongAdapter.fromJson(reader)
                    freeMemorySet = 1
                }

                8 -> {
                    lowMemory = nullableBooleanAdapter.fromJson(reader)
                    lowMemorySet = 1
                }

                9 -> {
                    simulator = booleanAdapter.fromJson(reader)
                    // A JSON null for simulator fails the whole read with a JsonDataException
                    // naming the reader path, instead of falling back to false.
                    if (simulator == null) {
                        throw JsonDataException("Non-null value 'simulator' was null at ${reader.path}")
                    }
                }

                10 -> {
                    screenDensity = nullableIntAdapter.fromJson(reader)
                    screenDensitySet = 1
                }

                11 -> {
                    screenDpi = nullableStringAdapter.fromJson(reader)
                    screenDpiSet = 1
                }

                12 -> {
                    screenResolution = nullableStringAdapter.fromJson(reader)
                    screenResolutionSet = 1
                }
            }
        }
        reader.endObject()
        val result = DeviceModel()
        // The arguments are positional, so their order must track DeviceModel's constructor. For
        // {"brand":"X","simulator":true} only brandSet is 1 and simulator is non-null, which gives
        // brand "X", simulator true and every other field at its default; if simulator is absent,
        // the default false is kept.
        return result.copy(
            if (modelSet == 0) result.model else model,
            if (modelFamilySet == 0) result.modelFamily else modelFamily,
            if (architectureSet == 0) result.architecture else architecture,
            if (manufacturerSet == 0) result.manufacturer else manufacturer,
            if (orientationSet == 0) result.orientation else orientation,
            if (brandSet == 0) result.brand else brand,
            if (memorySizeSet == 0) result.memorySize else memorySize,
            if (freeMemorySet == 0) result.freeMemory else freeMemory,
            if (lowMemorySet == 0) result.lowMemory else lowMemory,
            if (simulator != null) simulator else result.simulator,
            if (screenDensitySet == 0) result.screenDensity else screenDensity,
            if (screenDpiSet == 0) result.screenDpi else screenDpi,
            if (screenResolutionSet == 0) result.screenResolution else screenResolution
        )
    }

    /**
     * A null value is rejected before anything is written, so the writer is left untouched.
     */
    override fun toJson(writer: JsonWriter, value: DeviceModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null properties are still handed to their adapters; whether the key then appears with
        // null or is left out depends on the writer's serializeNulls setting.
        writer.name("model")
        nullableStringAdapter.toJson(writer, value.model)
        writer.name("family")
        nullableStringAdapter.toJson(writer, value.modelFamily)
        writer.name("Architecture")
        nullableStringAdapter.toJson(writer, value.architecture)
        writer.name("manufacturer")
        nullableStringAdapter.toJson(writer, value.manufacturer)
        writer.name("orientation")
        nullableStringAdapter.toJson(writer, value.orientation)
        writer.name("brand")
        nullableStringAdapter.toJson(writer, value.brand)
        writer.name("memory_size")
        nullableLongAdapter.toJson(writer, value.memorySize)
        writer.name("free_memory")
        nullableLongAdapter.toJson(writer, value.freeMemory)
        writer.name("low_memory")
        nullableBooleanAdapter.toJson(writer, value.lowMemory)
        writer.name("simulator")
        booleanAdapter.toJson(writer, value.simulator)
        writer.name("screen_density")
        nullableIntAdapter.toJson(writer, value.screenDensity)
        writer.name("screen_dpi")
        nullableStringAdapter.toJson(writer, value.screenDpi)
        writer.name("screen_resolution")
        nullableStringAdapter.toJson(writer, value.screenResolution)
        writer.endObject()
    }
}
