/*
 * Converts a ContextModel to and from a JSON object with the keys metrix, app, os, device and
 * user, handing each value to the Moshi adapter for its model type. The constructor resolves the
 * five nested adapters once and stores them next to a fixed key table. After that, fromJson and
 * toJson only reuse them and keep no state between calls. Reading fills locals and flags while it
 * walks the keys, then builds the result from a default ContextModel in one copy. Writing emits
 * the five keys in a fixed order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ContextModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ContextModel>() {
    /**
     * The position of each key sets the index that selectName returns, from metrix at 0 to user at
     * 4, and the when branches in fromJson match on those indices. A new key must therefore be
     * appended here and given its own branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("metrix", "app", "os", "device", "user")

    /**
     * The trailing name only labels the field in Moshi's adapter lookup errors; it does not pick
     * the JSON key.
     */
    private val nullableSdkModelAdapter: JsonAdapter<SdkModel?> = moshi.adapter(SdkModel::class.java, emptySet(),
        "metrix")

    private val nullableAppModelAdapter: JsonAdapter<AppModel?> = moshi.adapter(AppModel::class.java, emptySet(),
        "app")

    private val nullableOSModelAdapter: JsonAdapter<OSModel?> = moshi.adapter(OSModel::class.java, emptySet(), "os")

    private val nullableDeviceModelAdapter: JsonAdapter<DeviceModel?> = moshi.adapter(DeviceModel::class.java,
        emptySet(), "device")

    private val nullableUserModelAdapter: JsonAdapter<UserModel?> = moshi.adapter(UserModel::class.java, emptySet(),
        "user")

    override fun toString(): String = "GeneratedJsonAdapter(ContextModel)"
    override fun fromJson(reader: JsonReader): ContextModel {
        reader.beginObject()
        var metrix: SdkModel? = null
        var app: AppModel? = null
        var os: OSModel? = null
        var device: DeviceModel? = null
        var user: UserModel? = null
        // Each flag becomes 1 once its key has been read, even when the value is JSON null, so the
        // copy below can tell an absent key from an explicit null.
        var metrixSet = 0
        var appSet = 0
        var osSet = 0
        var deviceSet = 0
        var userSet = 0
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their value, including any nested
                    // object or array, rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    metrix = nullableSdkModelAdapter.fromJson(reader)
                    metrixSet = 1
                }

                1 -> {
                    app = nullableAppModelAdapter.fromJson(reader)
                    appSet = 1
                }

                2 -> {
                    os = nullableOSModelAdapter.fromJson(reader)
                    osSet = 1
                }

                3 -> {
                    device = nullableDeviceModelAdapter.fromJson(reader)
                    deviceSet = 1
                }

                4 -> {
                    user = nullableUserModelAdapter.fromJson(reader)
                    userSet = 1
                }
            }
        }
        reader.endObject()
        val result = ContextModel()
        // The arguments are positional, so they must follow the parameter order of ContextModel's
        // constructor. For {"os":null} only osSet is 1, so os becomes null and the other four keep
        // ContextModel's defaults. If a key repeats, the last value read wins.
        return result.copy(
            if (metrixSet == 0) result.metrix else metrix,
            if (appSet == 0) result.app else app,
            if (osSet == 0) result.os else os,
            if (deviceSet == 0) result.device else device,
            if (userSet == 0) result.user else user
        )
    }

    override fun toJson(writer: JsonWriter, value: ContextModel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("metrix")
        nullableSdkModelAdapter.toJson(writer, value.metrix)
        writer.name("app")
        nullableAppModelAdapter.toJson(writer, value.app)
        writer.name("os")
        nullableOSModelAdapter.toJson(writer, value.os)
        writer.name("device")
        nullableDeviceModelAdapter.toJson(writer, value.device)
        writer.name("user")
        nullableUserModelAdapter.toJson(writer, value.user)
        writer.endObject()
    }
}
