/*
 * Converts SessionStartParcelEvent to and from a JSON object with Moshi's streaming reader and
 * writer. The constructor fetches one delegate adapter per field type, and fromJson and toJson
 * reuse them on every call. Reading collects values into nullable locals in any key order and
 * builds the event once the object closes. Writing emits all five keys in a fixed order.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.utils.Time
import java.io.IOException

@Suppress("unused", "UNUSED_ANONYMOUS_PARAMETER", "UNCHECKED_CAST", "RedundantVisibilityModifier",
  "UNUSED_VARIABLE", "FunctionName", "FunctionOnlyReturningConstant",
  "UnnecessaryOptInAnnotation")
internal class SessionStartParcelEventJsonAdapter(moshi: Moshi)
  : JsonAdapter<SessionStartParcelEvent>() {
  /**
   * Each key's position here is the index selectName returns, so reordering or inserting keys
   * without renumbering the when branches in fromJson sends values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "sessionId",
      "sessionNum", "timestamp")

  private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
      emptySet(), "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "sessionNum")

  private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java, emptySet(), "time")

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): SessionStartParcelEvent {
    // Each local stays null until its key is read. An explicit JSON null throws inside the loop,
    // so a null left after the loop means the key never appeared. A repeated key overwrites the
    // earlier value.
    var type: EventType? = null
    var id: String? = null
    var sessionId: String? = null
    var sessionNum: Int? = null
    var timestamp: Time? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at " + reader.path)
        1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'id' was null at " + reader.path)
        2 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'sessionId' was null at " + reader.path)
        3 -> sessionNum = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'sessionNum' was null at " + reader.path)
        4 -> timestamp = timeAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'time' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only type may be absent, and it falls back to EventType.SESSION_START: an object with just
    // id, sessionId, sessionNum and timestamp still yields a start event, while any other missing
    // key throws with the reader path.
    return SessionStartParcelEvent(
        type = type ?: EventType.SESSION_START,
        id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
        sessionId = sessionId ?: throw JsonDataException(
            "Required property 'sessionId' missing at " + reader.path),
        sessionNum = sessionNum ?: throw JsonDataException(
            "Required property 'sessionNum' missing at " + reader.path),
        time = timestamp ?: throw JsonDataException(
            "Required property 'time' missing at " + reader.path)
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value_: SessionStartParcelEvent?) {
    if (value_ == null) {
      // A null event is rejected rather than written as JSON null, so nullable use needs the
      // nullSafe wrapper.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    eventTypeAdapter.toJson(writer, value_.type)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("sessionNum")
    intAdapter.toJson(writer, value_.sessionNum)
    // The time property goes out under the timestamp key, the same name fromJson reads at index 4.
    writer.name("timestamp")
    timeAdapter.toJson(writer, value_.time)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("SessionStartParcelEvent").append(')')
    }
}
