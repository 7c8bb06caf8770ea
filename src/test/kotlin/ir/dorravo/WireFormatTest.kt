/*
 * Checks the JSON wire form of parcel events and of the SDK config, using one Moshi instance built
 * with AdapterFactories.instance. Each of five events, one per event class, must be written as an
 * exact JSON string and read back, through the single ParcelEvent adapter, as an equal object, so
 * the "type" field must select the right class on read. An unrecognised type must throw
 * EventRestoreException. Config times must be read as plain millisecond numbers, with missing
 * fields keeping their defaults.
 */
package ir.dorravo

import com.squareup.moshi.Moshi
import ir.dorravo.events.ParcelEvent
import ir.dorravo.i0.AdapterFactories
import ir.dorravo.internal.SDKConfig
import ir.dorravo.messaging.CustomParcelEvent
import ir.dorravo.messaging.EventRestoreException
import ir.dorravo.messaging.EventType
import ir.dorravo.messaging.MetrixMessage
import ir.dorravo.messaging.ParcelRevenue
import ir.dorravo.messaging.RevenueCurrency
import ir.dorravo.messaging.SessionStartParcelEvent
import ir.dorravo.messaging.SessionStopParcelEvent
import ir.dorravo.messaging.SystemParcelEvent
import ir.dorravo.utils.Time
import org.junit.Assert.assertEquals
import org.junit.Test

class WireFormatTest {
    private val moshi = Moshi.Builder().add(AdapterFactories.instance).build()
    private val adapter = moshi.adapter(ParcelEvent::class.java)
    /**
     * Every expected timestamp below is this value written as the bare number 1700000000000.
     */
    private val at = Time(1700000000000)

    @Test
    fun eachEventIsWrittenByItsOwnAdapterAndReadBackByItsType() {
        // The revenue event passes null in its eighth slot and its JSON has no key for it, so a
        // null field is expected to be left out rather than written as null.
        val expected = mapOf(
            SessionStartParcelEvent(EventType.SESSION_START, "a", "s", 1, at) to
                """{"type":"sessionStart","id":"a","sessionId":"s","sessionNum":1,"timestamp":1700000000000}""",
            SessionStopParcelEvent(EventType.SESSION_STOP, "b", "s", 1, at, listOf("Main", "Shop"), 900) to
                """{"type":"sessionStop","id":"b","sessionId":"s","sessionNum":1,"timestamp":1700000000000,"flow":["Main","Shop"],"duration":900}""",
            CustomParcelEvent(EventType.CUSTOM, "c", "s", 1, at, "buy", mapOf("k" to "v"), mapOf("m" to 1.5)) to
                """{"type":"custom","id":"c","sessionId":"s","sessionNum":1,"timestamp":1700000000000,"name":"buy","attributes":{"k":"v"},"metrics":{"m":1.5}}""",
            ParcelRevenue(EventType.REVENUE, "d", "s", 1, at, "sale", 9.5, null, RevenueCurrency.USD) to
                """{"type":"revenue","id":"d","sessionId":"s","sessionNum":1,"timestamp":1700000000000,"name":"sale","revenue":9.5,"currency":"USD"}""",
            SystemParcelEvent(EventType.METRIX_MESSAGE, "e", at, MetrixMessage.FCM_TOKEN, mapOf("token" to "t")) to
                """{"type":"metrixMessage","id":"e","timestamp":1700000000000,"name":"fcmToken","data":{"token":"t"}}"""
        )
        expected.forEach { (event, json) ->
            assertEquals(json, adapter.toJson(event))
            // Equality after the round trip means lists such as flow and maps such as attributes
            // and metrics must also come back intact.
            assertEquals(event, adapter.fromJson(json))
        }
    }

    @Test(expected = EventRestoreException::class)
    fun anUnknownTypeCannotBeRestored() {
        adapter.fromJson("""{"type":"other","id":"x"}""")
    }

    @Test
    fun configTimesAreMillisecondNumbers() {
        val config = moshi.adapter(SDKConfig::class.java).fromJson("""{"sessionEndThreshold":2500}""")!!
        assertEquals(Time(2500), config.sessionEndThreshold)
        // The JSON sets only sessionEndThreshold, so configUpdateInterval must fall back to the
        // value in a default SDKConfig().
        assertEquals(SDKConfig().configUpdateInterval, config.configUpdateInterval)
    }
}
