/*
 * Drives Bridge through Robolectric while Engine plays the game engine, so each test checks both
 * the effect on the room or on Android and the named event Bridge sends back. Bridge is set up for
 * each test with a fresh activity and Engine, and the test waits for its initiated event before
 * running. Engine keeps events in arrival order and hands each one out only once through await, so
 * a test reads events of one name in sequence. Room events are fed in by emitting them on
 * Bridge.room directly.
 */
package dev.saeed.livekit.unityplugin

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.livekit.android.events.ConnectionQuality
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** Plays the game engine: records every event Bridge passes, in order of arrival. */
class Engine : EventCallbackHandler {
    /**
     * Event name and data pairs in arrival order. Every access goes through a synchronized method.
     */
    private val events = mutableListOf<Pair<String, String>>()
    /**
     * Indexes of events already returned by await, so two awaits of the same name get two
     * different events, oldest first.
     */
    private val taken = mutableSetOf<Int>()

    @Synchronized
    override fun onEventPass(eventName: String, data: String) {
        // After recording, notifyAll wakes any await that is waiting so it scans the list again.
        events.add(eventName to data)
        (this as Object).notifyAll()
    }

    /** The data of the first event named [name] not awaited before, waiting for it if need be. */
    @Synchronized
    fun await(name: String): String {
        // The deadline is fixed once, and each wakeup recomputes what is left, so repeated wakeups
        // never stretch the total past five seconds.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Finds the earliest untaken event of this name: with events [a, b, a] and index 0
            // taken, awaiting a returns index 2.
            val index = events.indices.firstOrNull { it !in taken && events[it].first == name }
            if (index != null) return events[index].second.also { taken.add(index) }
            val left = end - System.currentTimeMillis()
            // Past the deadline the test fails. Otherwise wait releases the monitor so onEventPass
            // can add events, and returns on notifyAll or after left milliseconds.
            if (left <= 0) throw AssertionError("no $name")
            (this as Object).wait(left)
        }
    }

    @Synchronized
    fun names(): List<String> = events.map { it.first }
}

/**
 * Joins the unpadded base64url encodings of a fixed HS256 header and of claims, then appends a
 * fixed third part. The claims pass through verbatim, so callers choose which of sub, video.room
 * and roomMetadata appear.
 */
fun token(claims: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return encoder.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." +
        encoder.encodeToString(claims.toByteArray()) + ".sig"
}

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val engine = Engine()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Bridge.init(activity, engine)
        // Bridge reports initiated with empty data when init ends, so every test starts after
        // init.
        assertEquals("", engine.await("initiated"))
    }

    /**
     * The default claims give subject me, room lobby and room metadata m1, which the connect test
     * reads back from connectedToRoom.
     */
    private fun join(claims: String = """{"sub":"me","video":{"room":"lobby"},"roomMetadata":"m1"}""") =
        Bridge.joinRoom("wss://rooms.test", token(claims))

    /**
     * Rechecks the condition every 10 ms and fails once five seconds pass. It is used for state
     * that changes without an event to await.
     */
    private fun poll(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun toastShowsTextAndReportsIt() {
        Bridge.toast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals("hello", engine.await("toasted"))
    }

    @Test
    fun joinRoomConnectsAndForwardsRoomEvents() {
        join()
        assertEquals("", engine.await("onConnected"))
        val meta = JSONObject(engine.await("connectedToRoom"))
        // The room id is expected as RM_ followed by the room claim lobby, and meta carries the
        // roomMetadata claim.
        assertEquals("RM_lobby", meta.getString("roomId"))
        assertEquals("m1", meta.getString("meta"))
        // The microphone turns on some time after connecting, so it is polled; the camera stays
        // off.
        poll { Bridge.room.localParticipant.isMicrophoneEnabled }
        assertFalse(Bridge.room.localParticipant.isCameraEnabled)

        val guest = RemoteParticipant("PA_guest", "guest", "Guest", null)
        guest.audioLevel = 0.5f
        val room = Bridge.room
        room.emit(RoomEvent.ParticipantConnected(guest))
        val joined = JSONObject(engine.await("onParticipantConnected")).getJSONObject("participant")
        assertEquals("PA_guest", joined.getString("sid"))
        assertEquals("Guest", joined.getString("name"))
        // The guest was built with null metadata, so the meta key is left out rather than set.
        assertFalse(joined.has("meta"))
        assertEquals(0.5, joined.getDouble("audioLevel"), 0.0)
        room.emit(RoomEvent.TrackSubscribed(guest))
        assertEquals("PA_guest", JSONObject(engine.await("onTrackSubscribed")).getJSONObject("participant").getString("sid"))
        room.emit(RoomEvent.ActiveSpeakersChanged(listOf(guest, room.localParticipant)))
        val speakers = JSONObject(engine.await("onActiveSpeakersChanged")).getJSONArray("activeSpeakers")
        // Speakers keep the emitted order. Index 1 is the local participant, expected as PA_me for
        // the subject me.
        assertEquals("PA_me", speakers.getJSONObject(1).getString("sid"))
        room.emit(RoomEvent.ConnectionQualityChanged(guest, ConnectionQuality.POOR))
        assertEquals("POOR", JSONObject(engine.await("onConnectionQualityChanged")).getString("quality"))
        room.emit(RoomEvent.Reconnecting())
        engine.await("onReconnecting")
        room.emit(RoomEvent.Reconnected())
        engine.await("onReconnected")
        room.emit(RoomEvent.ParticipantDisconnected(guest))
        engine.await("onParticipantDisconnected")
        assertTrue(room.remoteParticipants.isEmpty())
    }

    @Test
    fun connectedToRoomWithoutSidOrMetadata() {
        join("""{"sub":"me"}""")
        val meta = JSONObject(engine.await("connectedToRoom"))
        // Without a room claim the room id arrives as the text null, and without roomMetadata no
        // meta key is sent.
        assertEquals("null", meta.getString("roomId"))
        assertFalse(meta.has("meta"))
    }

    @Test
    fun failedConnectionIsForwardedAndCrashesNothing() {
        val crashes = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught errors from background threads instead of letting them end the run.
        // The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            Bridge.joinRoom("https://not-a-room-server", token("""{"sub":"me"}"""))
            engine.await("onConnectionFailed")
            // Waits briefly after the failure event so that a crash thrown later still lands in
            // crashes before the asserts.
            Thread.sleep(200)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertFalse(engine.names().contains("connectedToRoom"))
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun micAndSpeakerSwitchesInvertIntoMuteFlags() {
        join()
        engine.await("connectedToRoom")
        Bridge.setMicEnabled(false)
        // Passing false reports onMicEnabled false and leaves the room's microphone muted, the
        // inverse flag.
        assertEquals("false", engine.await("onMicEnabled"))
        assertTrue(Bridge.room.isMicrophoneMuted)
        Bridge.setSpeakerEnabled(true)
        assertEquals("true", engine.await("setSpeakerEnabled"))
        assertFalse(Bridge.room.isSpeakerMuted)
    }

    @Test
    fun muteParticipantBySidActsOnLocalRemoteOrNobody() {
        join()
        engine.await("connectedToRoom")
        val room = Bridge.room
        poll { room.localParticipant.isMicrophoneEnabled }
        // For the local sid, false turns the microphone off. This happens asynchronously, so it is
        // polled.
        Bridge.muteParticipantBySid("PA_me", false)
        poll { !room.localParticipant.isMicrophoneEnabled }

        val guest = RemoteParticipant("PA_guest", "guest")
        guest.audioLevel = 0.3f
        room.emit(RoomEvent.ParticipantConnected(guest))
        // For a remote sid, true sets the audio level to 0 and false sets it to 1. An unknown sid
        // changes nothing, so the level stays 1.
        Bridge.muteParticipantBySid("PA_guest", true)
        assertEquals(0f, guest.audioLevel)
        Bridge.muteParticipantBySid("PA_guest", false)
        assertEquals(1f, guest.audioLevel)
        Bridge.muteParticipantBySid("PA_nobody", true)
        assertEquals(1f, guest.audioLevel)
    }

    @Test
    fun audioRoutesToHeadsetWhenPresentElseSpeaker() {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, wired))

        Bridge.routeAudioWithPriority()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // No output devices are reported yet, so the built-in speaker is chosen and the mode
        // becomes in-communication.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)

        // Once the wired headset is also listed as an output device, a second call routes to it
        // instead.
        shadowOf(audio).setOutputDevices(listOf(speaker, wired))
        Bridge.routeAudioWithPriority()
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.communicationDevice?.type)
    }

    @Test
    fun leaveRoomDisconnectsAndReportsIt() {
        join()
        engine.await("connectedToRoom")
        Bridge.disconnect()
        // Both events must arrive. Because await scans every recorded event, their relative order
        // is not checked.
        engine.await("onDisconnected")
        engine.await("onLeftRoom")
    }
}
