/*
 * Converts ParcelRevenue to and from a flat JSON object by handing each field to a Moshi adapter
 * that is looked up once, when this adapter is built. fromJson reads keys in any order into
 * nullable locals and checks the required ones only when it builds the object. toJson writes every
 * field in a fixed order. The key list in options and the branch indexes in fromJson must stay
 * aligned.
 */
package ir.dorravo.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.utils.Time

class ParcelRevenueJsonAdapter(moshi: Moshi) : JsonAdapter<ParcelRevenue>() {
    /**
     * Each key's position here is the index selectName returns for it: for example "revenue" is at
     * 6, so it lands in the branch that reads a Double. Inserting a key shifts the index of every
     * key after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "sessionId", "sessionNum", "timestamp",
        "name", "revenue", "orderId", "currency")

    /**
     * These adapters are resolved once per adapter instance and then reused; the one String
     * adapter serves id, sessionId and name alike.
     */
    private val eventTypeAdapter: JsonAdapter<EventType> = moshi.adapter(EventType::class.java, emptySet(), "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "sessionNum")
    private val timeAdapter: JsonAdapter<Time> = moshi.adapter(Time::class.java, emptySet(), "time")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(), "revenue")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "orderId")
    private val revenueCurrencyAdapter: JsonAdapter<RevenueCurrency> = moshi.adapter(RevenueCurrency::class.java,
        emptySet(), "currency")

    /**
     * Keys may arrive in any order, and if a key repeats, the last value wins.
     */
    override fun fromJson(reader: JsonReader): ParcelRevenue {
        var type: EventType? = null
        var id: String? = null
        var sessionId: String? = null
        var sessionNum: Int? = null
        var time: Time? = null
        var name: String? = null
        var revenue: Double? = null
        var orderId: String? = null
        var currency: RevenueCurrency? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their value, so extra fields in the
            // payload do not make parsing fail.
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected here even for type, which falls back to a
                // default only when the key is absent.
                0 -> type = eventTypeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                1 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                2 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")
                3 -> sessionNum = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sessionNum' was null at ${reader.path}")
                4 -> time = timeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'time' was null at ${reader.path}")
                5 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                6 -> revenue = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'revenue' was null at ${reader.path}")
                // orderId is the only field for which both null and an absent key are accepted; in
                // either case it stays null.
                7 -> orderId = nullableStringAdapter.fromJson(reader)
                8 -> currency = revenueCurrencyAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'currency' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required fields are checked only after the whole object has been read, and the arguments
        // are evaluated in order, so the error names the first missing field in constructor order
        // rather than in payload order.
        reader.endObject()
        // A missing type falls back to REVENUE.
        return ParcelRevenue(type = type ?: EventType.REVENUE,
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            sessionId = sessionId ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
            sessionNum = sessionNum ?: throw JsonDataException("Required property 'sessionNum' missing at ${reader.path}"),
            time = time ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"),
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            revenue = revenue ?: throw JsonDataException("Required property 'revenue' missing at ${reader.path}"),
            orderId = orderId,
            currency = currency ?: throw JsonDataException("Required property 'currency' missing at ${reader.path}"))
    }

    override fun toString(): String = "GeneratedJsonAdapter(ParcelRevenue)"

    /**
     * Writes all nine keys in the same order as options, with time under "timestamp" so that
     * fromJson can read the output back.
     */
    override fun toJson(writer: JsonWriter, value: ParcelRevenue?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        eventTypeAdapter.toJson(writer, value.type)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("sessionNum")
        intAdapter.toJson(writer, value.sessionNum)
        writer.name("timestamp")
        timeAdapter.toJson(writer, value.time)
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
}
