/*
 * Converts TagsModel to and from a JSON object with eleven keys, using one shared Moshi adapter
 * per value type: nullable String, Int and Boolean. fromJson walks the object once, matching each
 * key against options by position and recording both the value and whether the key appeared. After
 * the loop, each property comes from the JSON if its key was seen, or else from a fresh TagsModel.
 * toJson writes the same keys, in the same order, from the given instance.
 */
package ir.dorravo.sentry.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TagsModelJsonAdapter(
moshi: Moshi
) : JsonAdapter<TagsModel>() {

/**
 * Each name's position here is the index that fromJson's when branches test, so inserting or
 * reordering a name shifts every later branch; for example, "os.rooted" is index 8 and feeds
 * rooted.
 */
private val options: JsonReader.Options = JsonReader.Options.of("brand",
               "app",
               "engine",
               "targetSDKVersion",
               "minSDKVersion",
               "environment",
               "level",
               "os",
               "os.rooted",
               "sessionNumber",
               "attributed")

private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "brand")

/**
 * Int::class.javaObjectType asks for the boxed Integer, so a JSON null reads as null instead of
 * failing as a primitive int would.
 */
private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "targetSDKVersion")

/**
 * Boxed Boolean for the same reason, so "os.rooted": null reads as null.
 */
private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "rooted")

/**
 * Each flag separates a key that was present, even with a JSON null, from one that was absent; if
 * a key repeats, the later value overwrites the earlier one.
 */
override fun fromJson(reader: JsonReader): TagsModel {
var brand: String? = null
var brandSet = false
var packageName: String? = null
var packageNameSet = false
var engineName: String? = null
var engineNameSet = false
var targetSDKVersion: Int? = null
var targetSDKVersionSet = false
var minSDKVersion: Int? = null
var minSDKVersionSet = false
var environment: String? = null
var environmentSet = false
var level: String? = null
var levelSet = false
var os: String? = null
var osSet = false
var rooted: Boolean? = null
var rootedSet = false
var sessionNumber: Int? = null
var sessionNumberSet = false
var attributed: Boolean? = null
var attributedSet = false
reader.beginObject()
while (reader.hasNext()) {
  // For {"os": "android", "extra": 1}, "os" matches index 7 and sets os, while "extra" returns -1,
  // so both its name and its value are skipped.
  when (reader.selectName(options)) {
    0 -> {
      brand = nullableStringAdapter.fromJson(reader)
      brandSet = true
    }
    1 -> {
      packageName = nullableStringAdapter.fromJson(reader)
      packageNameSet = true
    }
    2 -> {
      engineName = nullableStringAdapter.fromJson(reader)
      engineNameSet = true
    }
    3 -> {
      targetSDKVersion = nullableIntAdapter.fromJson(reader)
      targetSDKVersionSet = true
    }
    4 -> {
      minSDKVersion = nullableIntAdapter.fromJson(reader)
      minSDKVersionSet = true
    }
    5 -> {
      environment = nullableStringAdapter.fromJson(reader)
      environmentSet = true
    }
    6 -> {
      level = nullableStringAdapter.fromJson(reader)
      levelSet = true
    }
    7 -> {
      os = nullableStringAdapter.fromJson(reader)
      osSet = true
    }
    8 -> {
      rooted = nullableBooleanAdapter.fromJson(reader)
      rootedSet = true
    }
    9 -> {
      sessionNumber = nullableIntAdapter.fromJson(reader)
      sessionNumberSet = true
    }
    10 -> {
      attributed = nullableBooleanAdapter.fromJson(reader)
      attributedSet = true
    }
    -1 -> {
      // Unknown name, skip it.
      reader.skipName()
      reader.skipValue()
    }
  }
}
reader.endObject()
// Absent keys take the value of a new TagsModel; every default there is null, so the flags only
// change the result once some default is not null.
return TagsModel().copy(
    brand = if (brandSet) brand else TagsModel().brand,
    packageName = if (packageNameSet) packageName else TagsModel().packageName,
    engineName = if (engineNameSet) engineName else TagsModel().engineName,
    targetSDKVersion = if (targetSDKVersionSet) targetSDKVersion else TagsModel().targetSDKVersion,
    minSDKVersion = if (minSDKVersionSet) minSDKVersion else TagsModel().minSDKVersion,
    environment = if (environmentSet) environment else TagsModel().environment,
    level = if (levelSet) level else TagsModel().level,
    os = if (osSet) os else TagsModel().os,
    rooted = if (rootedSet) rooted else TagsModel().rooted,
    sessionNumber = if (sessionNumberSet) sessionNumber else TagsModel().sessionNumber,
    attributed = if (attributedSet) attributed else TagsModel().attributed
)
}

override fun toJson(writer: JsonWriter, value: TagsModel?) {
if (value == null) {
  throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
}
// Keys follow the options order; for a null property, Moshi's JsonWriter drops the key unless
// serializeNulls is enabled.
writer.beginObject()
writer.name("brand")
nullableStringAdapter.toJson(writer, value.brand)
writer.name("app")
nullableStringAdapter.toJson(writer, value.packageName)
writer.name("engine")
nullableStringAdapter.toJson(writer, value.engineName)
writer.name("targetSDKVersion")
nullableIntAdapter.toJson(writer, value.targetSDKVersion)
writer.name("minSDKVersion")
nullableIntAdapter.toJson(writer, value.minSDKVersion)
writer.name("environment")
nullableStringAdapter.toJson(writer, value.environment)
writer.name("level")
nullableStringAdapter.toJson(writer, value.level)
writer.name("os")
nullableStringAdapter.toJson(writer, value.os)
writer.name("os.rooted")
nullableBooleanAdapter.toJson(writer, value.rooted)
writer.name("sessionNumber")
nullableIntAdapter.toJson(writer, value.sessionNumber)
writer.name("attributed")
nullableBooleanAdapter.toJson(writer, value.attributed)
writer.endObject()
}

override fun toString(): String = "GeneratedJsonAdapter(TagsModel)"
}
