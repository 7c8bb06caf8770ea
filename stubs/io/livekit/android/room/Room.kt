// Stand-in for the room SDK's Room (io.livekit.android, an AAR with native WebRTC; its media server
// can't be had here). connect reads the room, the identity and the metadata from the token's claims
// (a JWT: sub, name, metadata, video.room, and roomMetadata for the room's own; a token that names no
// room gives a room without a sid), emits Connected, and disconnect emits Disconnected; emit lets a
// caller play the server and send further room events.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Base64

class Room(val context: Context, val audioHandler: AudioSwitchHandler?) {
    private val channel = Channel<RoomEvent>(Channel.UNLIMITED)
    private var sent = 0
    private val handled = MutableStateFlow(0)
    val events = EventListenable(flow {
        for (event in channel) {
            emit(event)
            handled.value++
        }
    })

    var name: String? = null
        private set
    var sid: String? = null
        private set
    var metadata: String? = null
        private set
    var localParticipant = LocalParticipant("", "", null, null)
        private set
    val remoteParticipants = LinkedHashMap<String, RemoteParticipant>()
    var isMicrophoneMuted = false
        private set
    var isSpeakerMuted = false
        private set

    suspend fun connect(url: String, token: String) {
        val claims = try {
            require(url.startsWith("ws://") || url.startsWith("wss://")) { "Not a room server url: $url" }
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        } catch (e: Exception) {
            val count = emit(RoomEvent.FailedToConnect(e))
            // As a failed connect throws, the collector gets a moment to handle the event first.
            withTimeoutOrNull(1000) { handled.first { it >= count } }
            throw e
        }
        name = claims.optJSONObject("video")?.optString("room")?.ifEmpty { null }
        sid = name?.let { "RM_$it" }
        metadata = claims.optString("roomMetadata").ifEmpty { null }
        val identity = claims.getString("sub")
        localParticipant = LocalParticipant("PA_$identity", identity, claims.optString("name").ifEmpty { null },
            claims.optString("metadata").ifEmpty { null })
        emit(RoomEvent.Connected())
    }

    suspend fun setMicrophoneMute(muted: Boolean) {
        isMicrophoneMuted = muted
    }

    suspend fun setSpeakerMute(muted: Boolean) {
        isSpeakerMuted = muted
    }

    fun disconnect() {
        emit(RoomEvent.Disconnected())
        remoteParticipants.clear()
        channel.close()
    }

    @Synchronized
    fun emit(event: RoomEvent): Int {
        when (event) {
            is RoomEvent.ParticipantConnected -> remoteParticipants[event.participant.sid] = event.participant
            is RoomEvent.ParticipantDisconnected -> remoteParticipants.remove(event.participant.sid)
            else -> {}
        }
        channel.trySend(event)
        return ++sent
    }
}
