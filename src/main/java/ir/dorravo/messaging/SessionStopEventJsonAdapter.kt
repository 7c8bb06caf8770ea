/*
 * Converts SessionStopEvent to and from a JSON object through Moshi's streaming API, following the
 * same pattern as the start-event adapter but with eight keys. The constructor fetches one
 * delegate adapter per field type, including a List<String> adapter for the flow key, and fromJson
 * and toJson reuse them. Reading gathers values into nullable locals in any key order and builds
 * the event after the object ends. Writing emits every key in the same order as options.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import ir.dorravo.utils.Time
import java.io.IOException

@Suppress("unused", "UNUSED_ANONYMOUS_PARAMETER", "UNCHECKED_CAST", "RedundantVisibilityModifier",
  "UNUSED_VARIABLE", "FunctionName", "FunctionOnlyReturningConstant",
  "UnnecessaryOptInAnnotation")
internal class SessionStopEventJsonAdapter(moshi: Moshi) : JsonAdapter<SessionStopEvent>() {
  /**
   * Indices 0 to 7 here are what selectName returns, and they must stay in step with the branches
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "sessionId",
      "sessionNum", "timestamp", "sendPriority", "flow", "duration")

  private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
      emptySet(), "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "sessionNum")

  private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java, emptySet(), "time")

  private val sendPriorityAdapter: JsonAdapter<SendPriority> =
      moshi.adapter(SendPriority::class.java, emptySet(), "sendPriority")

  /**
   * Built with Types.newParameterizedType because a plain class token cannot carry the String
   * element type of the List.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "screenFlow")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "duration")

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): SessionStopEvent {
    var type: EventType? = null
    var id: String? = null
    var sessionId: String? = null
    var sessionNum: Int? = null
    var timestamp: Time? = null
    var sendPriority: SendPriority? = null
    var screenFlow: List<String>? = null
    // Records whether flow was present at all, since screenFlow alone reads null both when the key
    // is absent and when its value is JSON null.
    var screenFlowSet = false
    var duration: Long? = null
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
        5 -> sendPriority = sendPriorityAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'sendPriority' was null at " + reader.path)
        6 -> {
          // Unlike the other keys, an explicit null is accepted here because screenFlow is
          // nullable.
          screenFlow = nullableListOfStringAdapter.fromJson(reader)
          screenFlowSet = true
        }
        // duration is read as a Long, so a value such as 3000000000, past the Int range, still
        // fits.
        7 -> duration = longAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'duration' was null at " + reader.path)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // type falls back to EventType.SESSION_STOP when absent, and flow simply stays null. Every
    // other field throws with the reader path if its key never appeared, so an object lacking only
    // sendPriority still fails.
    return SessionStopEvent(
        type = type ?: EventType.SESSION_STOP,
        id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
        sessionId = sessionId ?: throw JsonDataException(
            "Required property 'sessionId' missing at " + reader.path),
        sessionNum = sessionNum ?: throw JsonDataException(
            "Required property 'sessionNum' missing at " + reader.path),
        time = timestamp ?: throw JsonDataException(
            "Required property 'time' missing at " + reader.path),
        sendPriority = sendPriority ?: throw JsonDataException(
            "Required property 'sendPriority' missing at " + reader.path),
        screenFlow = if (screenFlowSet) screenFlow else null,
        duration = duration ?: throw JsonDataException(
            "Required property 'duration' missing at " + reader.path)
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value_: SessionStopEvent?) {
    if (value_ == null) {
      // A null event throws instead of being written as JSON null, so nullable use needs the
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
    writer.name("timestamp")
    timeAdapter.toJson(writer, value_.time)
    writer.name("sendPriority")
    sendPriorityAdapter.toJson(writer, value_.sendPriority)
    // The flow key is always written. When screenFlow is null, that null is handed to the list
    // adapter rather than the key being left out.
    writer.name("flow")
    nullableListOfStringAdapter.toJson(writer, value_.screenFlow)
    writer.name("duration")
    longAdapter.toJson(writer, value_.duration)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("SessionStopEvent").append(')')
    }
}
