/*
 * Converts UserModel to and from a JSON object with the keys "id", "Advertisement Id" and "Android
 * Id", all read and written through one nullable String adapter. fromJson matches keys by their
 * position in options, skips any other key along with its value, and fills absent properties from
 * a fresh UserModel. toJson writes the three keys in the same order.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserModelJsonAdapter(
moshi: Moshi
) : JsonAdapter<UserModel>() {

/**
 * Keys with spaces must match exactly, so "advertisement id" or "AdvertisementId" lands in the
 * skip branch.
 */
private val options: JsonReader.Options = JsonReader.Options.of("id",
               "Advertisement Id",
               "Android Id")

private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

override fun fromJson(reader: JsonReader): UserModel {
var id: String? = null
var idSet = false
var adId: String? = null
var adIdSet = false
var androidId: String? = null
var androidIdSet = false
reader.beginObject()
while (reader.hasNext()) {
  when (reader.selectName(options)) {
    0 -> {
      id = nullableStringAdapter.fromJson(reader)
      idSet = true
    }
    1 -> {
      adId = nullableStringAdapter.fromJson(reader)
      adIdSet = true
    }
    2 -> {
      androidId = nullableStringAdapter.fromJson(reader)
      androidIdSet = true
    }
    -1 -> {
      // Unknown name, skip it.
      reader.skipName()
      reader.skipValue()
    }
  }
}
reader.endObject()
// An explicit JSON null still counts as set, so it yields null even if a default in UserModel
// changes.
return UserModel().copy(
    id = if (idSet) id else UserModel().id,
    adId = if (adIdSet) adId else UserModel().adId,
    androidId = if (androidIdSet) androidId else UserModel().androidId
)
}

override fun toJson(writer: JsonWriter, value: UserModel?) {
if (value == null) {
  throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
}
writer.beginObject()
writer.name("id")
nullableStringAdapter.toJson(writer, value.id)
writer.name("Advertisement Id")
nullableStringAdapter.toJson(writer, value.adId)
writer.name("Android Id")
nullableStringAdapter.toJson(writer, value.androidId)
writer.endObject()
}

override fun toString(): String = "GeneratedJsonAdapter(UserModel)"
}
