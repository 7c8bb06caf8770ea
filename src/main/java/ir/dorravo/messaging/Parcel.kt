/*
 * Holds an id and its events, and can only be written to JSON. The nested Adapter opens an object
 * and lets the parcel fill it in, while reading throws unless a subclass overrides readParcel. The
 * base writeEvents emits only the events array, not parcelId.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.events.ParcelEvent

/**
 * A group of events written out together under a single parcel id.
 */
open class Parcel(
    val parcelId: String,
    val events: List<ParcelEvent>
) {
    /**
     * Expects an object that is already open. Each element goes through Moshi's ParcelEvent
     * adapter, and subclasses may override this to add fields.
     */
    open fun writeEvents(moshi: Moshi, writer: JsonWriter) {
        val adapter = moshi.adapter(ParcelEvent::class.java)
        writer.name("events")
        writer.beginArray()
        events.forEach {
            adapter.toJson(writer, it)
        }
        writer.endArray()
    }

    open class Adapter(val moshi: Moshi) : JsonAdapter<Parcel>() {
        open fun readParcel(): Parcel? = throw NotImplementedError("Parcel Json parsing is not supported")

        /**
         * A null writer writes nothing; a null value writes an empty object.
         */
        override fun toJson(writer: JsonWriter?, value: Parcel?) {
            writer?.run {
                beginObject()
                value?.writeEvents(moshi, this)
                endObject()
            }
        }

        override fun fromJson(reader: JsonReader?): Parcel? {
            return readParcel()
        }
    }

    companion object
}
