package ir.dorravo.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** The attributes the app set for its user, sent with each parcel. */
class UserAttributesStamp(override val attributes: Map<String, String>) : ParcelStamp() {
    override val type = ParcelStampType.USER_GLOBAL_ATTRIBUTES_STAMP

    override fun writeTo(moshi: Moshi, jsonWriter: JsonWriter) {
        attributes.forEach { (key, value) -> jsonWriter.name(key).value(value) }
    }
}
