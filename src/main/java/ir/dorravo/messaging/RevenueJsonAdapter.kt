/*
 * Converts Revenue objects to and from JSON objects with Moshi, using field adapters fetched once
 * from the supplied Moshi in the constructor. Reading matches each name against a selection table
 * and stores its value in a nullable local, then builds the Revenue only after the object is
 * closed. Because of that, missing fields are reported only at the end. The property time is read
 * and written under the JSON name "timestamp", and writing emits all ten names in one fixed order.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import ir.dorravo.utils.Time

internal class RevenueJsonAdapter(moshi: Moshi) : JsonAdapter<Revenue>() {
    /**
     * The position in this list is the index selectName returns, and the when branches in fromJson
     * depend on that order: "type" is 0, "timestamp" is 4 and "currency" is 9, so inserting a name
     * shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type",
            "id",
            "sessionId",
            "sessionNum",
            "timestamp",
            "sendPriority",
            "name",
            "revenue",
            "orderId",
            "currency")

    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java,
            emptySet(), "type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "sessionNum")

    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java,
            emptySet(), "time")

    private val sendPriorityAdapter: JsonAdapter<SendPriority> = moshi.adapter(SendPriority::class.java,
            emptySet(), "sendPriority")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "revenue")

    /**
     * This is the same String adapter request as stringAdapter; only the nullable Kotlin type
     * differs, which lets the orderId branch keep a null result instead of throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "orderId")

    private val revenueCurrencyAdapter: JsonAdapter<RevenueCurrency> = moshi.adapter(RevenueCurrency::class.java,
            emptySet(), "currency")

    /**
     * Fields may come in any order, and a name that appears twice keeps its later value. A JSON
     * null for any field except orderId throws at once, while an absent field is detected only
     * after endObject.
     */
    override fun fromJson(reader: JsonReader): Revenue {
        reader.beginObject()
        // Each local starts as null, meaning not yet seen; the checks at the end turn a remaining
        // null into a missing-property error.
        var type: EventType? = null
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var sendPriority: SendPriority? = null
        var name: String? = null
        var revenue: Double? = null
        var orderId: String? = null
        var currency: RevenueCurrency? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'type' was null at ${reader.path}")
                1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'id' was null at ${reader.path}")
                2 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'sessionId' was null at ${reader.path}")
                3 -> sessionNum = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'sessionNum' was null at ${reader.path}")
                4 -> time = timeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'time' was null at ${reader.path}")
                5 -> sendPriority = sendPriorityAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null " +
                            "value 'sendPriority' was null at ${reader.path}")
                6 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'name' was null at ${reader.path}")
                7 -> revenue = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'revenue' was null at ${reader.path}")
                // orderId is optional: an explicit null and an absent key both leave it null
                // without an error.
                8 -> orderId = nullableStringAdapter.fromJson(reader)
                9 -> currency = revenueCurrencyAdapter.fromJson(reader) ?: throw JsonDataException("Non-null " +
                        "value 'currency' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the name and then its value leaves the reader at the next name, so
                    // unrecognized fields are ignored.
                    reader.skipValue()
                }
            }
        }
        // This runs before the required checks, so an object with a missing field is fully
        // consumed before the JsonDataException is thrown.
        reader.endObject()
        // "type" is not required in JSON, so the object is first built with EventType.REVENUE as a
        // placeholder; every other non-null property throws if it was never seen.
        val result = Revenue(
                type = EventType.REVENUE,
                id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                sessionId = sessionId
                    ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
                sessionNum = sessionNum
                    ?: throw JsonDataException("Required property 'sessionNum' missing at ${reader.path}"),
                time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
                sendPriority = sendPriority
                    ?: throw JsonDataException("Required property 'sendPriority' missing at ${reader.path}"),
                name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
                revenue = revenue
                    ?: throw JsonDataException("Required property 'revenue' missing at ${reader.path}"),
                orderId = orderId,
                currency = currency
                    ?: throw JsonDataException("Required property 'currency' missing at ${reader.path}")
        )
        // A type read from the payload replaces the placeholder. For example, an object without
        // "type" yields REVENUE, while one whose "type" reads as SESSION_START yields a Revenue
        // with type SESSION_START.
        return result.copy(type = type ?: result.type)
    }

    /**
     * A null value is rejected rather than written; callers holding nullable values need the
     * nullSafe wrapper named in the message. "type" is always written, even though fromJson treats
     * it as optional.
     */
    override fun toJson(writer: JsonWriter, value: Revenue?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("sessionNum")
        intAdapter.toJson(writer, value.sessionNum)
        // The time property goes out under "timestamp", the name fromJson reads at index 4.
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
        writer.name("sendPriority")
        sendPriorityAdapter.toJson(writer, value.sendPriority)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("revenue")
        doubleAdapter.toJson(writer, value.revenue)
        writer.name("orderId")
        nullableStringAdapter.toJson(writer, value.orderId)
        writer.name("currency")
        revenueCurrencyAdapter.toJson(writer, value.currency)
        writer.endObject()
    }

    /**
     * This is the label returned when the adapter is printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(Revenue)"
    }
}
