/*
 * Reads and writes the JSON form of StackTraceModel, whose only mapped key is "frames". The value
 * of that key is handed to a Moshi adapter for a nullable list of FrameModel. When reading, the
 * adapter keeps the last "frames" value it sees and skips every other key.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class StackTraceModelJsonAdapter(
moshi: Moshi
) : JsonAdapter<StackTraceModel>() {

private val options: JsonReader.Options = JsonReader.Options.of("frames")

private val nullableListOfFrameModelAdapter: JsonAdapter<List<FrameModel>?> =
moshi.adapter(Types.newParameterizedType(List::class.java, FrameModel::class.java), emptySet(), "frames")

override fun fromJson(reader: JsonReader): StackTraceModel {
var frames: List<FrameModel>? = null
var framesSet = false
reader.beginObject()
while (reader.hasNext()) {
  // selectName returns the key's index in options, or -1 for any other key.
  when (reader.selectName(options)) {
    0 -> {
      frames = nullableListOfFrameModelAdapter.fromJson(reader)
      framesSet = true
    }
    -1 -> {
      // Unknown name, skip it.
      reader.skipName()
      reader.skipValue()
    }
  }
}
reader.endObject()
// An explicit null "frames" sets the flag and yields null, while an absent key falls back to the
// frames of StackTraceModel(null).
return StackTraceModel(null).copy(
    frames = if (framesSet) frames else StackTraceModel(null).frames
)
}

override fun toJson(writer: JsonWriter, value: StackTraceModel?) {
if (value == null) {
  throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
}
writer.beginObject()
writer.name("frames")
nullableListOfFrameModelAdapter.toJson(writer, value.frames)
writer.endObject()
}

override fun toString(): String = "GeneratedJsonAdapter(StackTraceModel)"
}
