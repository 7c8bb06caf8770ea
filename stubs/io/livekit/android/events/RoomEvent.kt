// Stand-in for the room SDK's events (io.livekit.android, an AAR with native WebRTC that can't be had
// here): the events a room emits into room.events.events. An app brings the real SDK.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.Flow

class EventListenable<T>(val events: Flow<T>)

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

sealed class RoomEvent {
    class Connected : RoomEvent()
    class Disconnected(val reason: String? = null) : RoomEvent()
    class FailedToConnect(val error: Throwable) : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackSubscribed(val participant: RemoteParticipant) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class ConnectionQualityChanged(val participant: Participant, val quality: ConnectionQuality) : RoomEvent()
}
