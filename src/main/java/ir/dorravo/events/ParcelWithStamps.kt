/*
 * Serializes a parcel with its stamps. The parcel's events are written first, followed by a
 * metaData object that holds each stamp under its type's stampName.
 */
package ir.dorravo.events

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.stamp.ParcelStamp

internal class ParcelWithStamps(parcel: Parcel, val stamps: List<ParcelStamp>) : Parcel(parcel.parcelId, parcel.events) {

    override fun writeEvents(moshi: Moshi, writer: JsonWriter) {
        val adapter = ParcelStamp.Adapter(moshi)
        super.writeEvents(moshi, writer)
        // Writing a name here requires the writer to still be inside the parcel's open JSON
        // object.
        writer.name("metaData")
        writer.beginObject()
        stamps.forEach {
            writer.name(it.type.stampName)
            // The adapter writes each stamp as its own JSON object.
            adapter.toJson(writer, it)
        }
        writer.endObject()
    }
}
