package ir.dorravo.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * An instant (milliseconds since the epoch) or a duration (milliseconds); on the wire a JSON number
 * of milliseconds either way.
 */
@JsonClass(generateAdapter = true)
data class Time(private val millis: Long) {
    fun toMillis(): Long = millis
}

class TimeJsonAdapter : JsonAdapter<Time>() {
    override fun fromJson(reader: JsonReader): Time = Time(reader.nextLong())

    override fun toJson(writer: JsonWriter, value: Time?) {
        writer.value(value?.toMillis())
    }
}
