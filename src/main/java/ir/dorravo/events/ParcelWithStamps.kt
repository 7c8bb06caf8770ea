package ir.dorravo.events

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.stamp.ParcelStamp

internal class ParcelWithStamps(parcel: Parcel, val stamps: List<ParcelStamp>) : Parcel(parcel.parcelId, parcel.events) {

    override fun writeEvents(moshi: Moshi, writer: JsonWriter) {
        super.writeEvents(moshi, writer)
        // Stamps follow the events under "metaData", each keyed by its type's stamp name; two
        // stamps of one type give duplicate keys.
        writer.name("metaData")
        writer.beginObject()
        stamps.forEach {
            writer.name(it.type.stampName)
            // each stamp is a json object, so we open and close for each
            writer.beginObject()
            it.writeTo(moshi, writer)
            writer.endObject()
        }
        writer.endObject()
    }
}
