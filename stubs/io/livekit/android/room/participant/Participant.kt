// Stand-in for the room SDK's participants (io.livekit.android, an AAR with native WebRTC that can't be
// had here): identity, name, metadata and audio level, and the local microphone and camera state.
package io.livekit.android.room.participant

open class Participant(val sid: String, val identity: String, val name: String?, val metadata: String?) {
    var audioLevel = 0f
}

class RemoteParticipant(sid: String, identity: String, name: String? = null, metadata: String? = null) :
    Participant(sid, identity, name, metadata)

class LocalParticipant(sid: String, identity: String, name: String?, metadata: String?) :
    Participant(sid, identity, name, metadata) {
    var isMicrophoneEnabled = false
        private set
    var isCameraEnabled = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        isMicrophoneEnabled = enabled
    }

    suspend fun setCameraEnabled(enabled: Boolean) {
        isCameraEnabled = enabled
    }
}
