// Stand-in for the room SDK's audio handler (io.livekit.android, an AAR with native WebRTC that can't
// be had here): it keeps the routing settings the bridge gives it. An app brings the real SDK.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler(val context: Context) {
    var loggingEnabled = false
    var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
    var audioMode = AudioManager.MODE_NORMAL
    var forceHandleAudioRouting = false
}
