/*
 * Defines the base for stamps that carry a type and an attribute map and write their own fields
 * into JSON. Its Adapter only serializes: toJson opens an object, lets the stamp write into it,
 * then closes it, while parsing throws unless a subclass overrides parseStamp.
 */
package ir.dorravo.messaging.stamp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * Base class for parcel stamps
 */
abstract class ParcelStamp {

    abstract val type: ParcelStampType

    abstract val attributes: Map<String, Any>

    @Throws(IOException::class)
    abstract fun writeTo(moshi: Moshi, jsonWriter: JsonWriter)

    open class Adapter constructor(val moshi: Moshi) : JsonAdapter<ParcelStamp>() {
        override fun fromJson(reader: JsonReader?): ParcelStamp? {
            // The reader is never advanced here; the result comes entirely from parseStamp.
            return parseStamp()
        }

        open fun parseStamp(): ParcelStamp? {
            throw NotImplementedError("ParcelStamp json parsing is not supported")
        }

        override fun toJson(writer: JsonWriter?, value: ParcelStamp?) {
            // A null writer writes nothing, and a null value yields an empty object.
            writer?.apply {
                beginObject()
                value?.writeTo(moshi, this)
                endObject()
            }
        }
    }

    companion object
}
