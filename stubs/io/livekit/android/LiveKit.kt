// Stand-in for the room SDK's entry point (io.livekit.android, an AAR with native WebRTC that can't be
// had here): LiveKit.create makes a Room that plays a media server in-process. An app brings the real SDK.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

class RoomOptions

class AudioOptions(val audioHandler: AudioSwitchHandler? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext, overrides.audioOptions?.audioHandler)
}
