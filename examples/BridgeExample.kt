/*
 * Plays a game engine that uses the voice-room bridge under Robolectric. An EventCallbackHandler
 * prints each event and queues its name. The test builds a join token, joins a room, emits room
 * events as a remote player would, changes audio settings, leaves, and then tries to join with a
 * url that is not a websocket server. waitFor reads the queue until the wanted name appears.
 */
import android.app.Activity
import dev.saeed.livekit.unityplugin.Bridge
import dev.saeed.livekit.unityplugin.EventCallbackHandler
import io.livekit.android.events.ConnectionQuality
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plays the game engine that hosts the bridge; Robolectric plays Android. */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    /**
     * Filled from the engine callback and drained by waitFor.
     */
    private val seen = LinkedBlockingQueue<String>()

    private fun waitFor(name: String) {
        // Returns on the named event or once 5 s pass with nothing queued. Names passed over on
        // the way are discarded.
        while (seen.poll(5, TimeUnit.SECONDS).let { it != null && it != name }) Unit
    }

    @Test
    fun run() {
        val engine = object : EventCallbackHandler {
            override fun onEventPass(eventName: String, data: String) {
                println("engine got $eventName $data")
                seen.add(eventName)
            }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Bridge.init(activity, engine)
        Bridge.toast("Welcome to the voice room")

        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"sub":"player-1","name":"Player One","video":{"room":"arena"},"roomMetadata":"season 3"}"""
        // Joins three base64url parts, each without padding, with dots: header, claims, and the
        // encoded literal text "signature". The claims carry identity, display name, room and room
        // metadata.
        val token = listOf("""{"alg":"HS256"}""", claims, "signature").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        Bridge.joinRoom("wss://voice.example.test", token)
        waitFor("connectedToRoom")

        // The room server's part: another player joins, speaks, and leaves.
        val friend = RemoteParticipant("PA_player-2", "player-2", "Player Two", "team blue")
        Bridge.room.emit(RoomEvent.ParticipantConnected(friend))
        Bridge.room.emit(RoomEvent.TrackSubscribed(friend))
        Bridge.room.emit(RoomEvent.ActiveSpeakersChanged(listOf(friend)))
        Bridge.room.emit(RoomEvent.ConnectionQualityChanged(friend, ConnectionQuality.GOOD))
        // A reconnect pair; the test waits only for the second event.
        Bridge.room.emit(RoomEvent.Reconnecting())
        Bridge.room.emit(RoomEvent.Reconnected())
        waitFor("onReconnected")

        Bridge.setMicEnabled(false)
        waitFor("onMicEnabled")
        Bridge.setSpeakerEnabled(true)
        waitFor("setSpeakerEnabled")
        Bridge.muteParticipantBySid("PA_player-2", true)
        println("player-2 audio level: ${friend.audioLevel}")
        Bridge.routeAudioWithPriority()
        println("audio mode: ${activity.getSystemService(android.media.AudioManager::class.java).mode}")
        Bridge.room.emit(RoomEvent.ParticipantDisconnected(friend))
        waitFor("onParticipantDisconnected")
        Bridge.leaveRoom()
        waitFor("onLeftRoom")

        // A url that is no room server fails the connection.
        Bridge.joinRoom("https://voice.example.test", token)
        waitFor("onConnectionFailed")
    }
}
