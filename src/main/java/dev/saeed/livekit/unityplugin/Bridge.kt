/*
 * Joins and leaves a LiveKit room, toggles microphone and speaker, routes call audio, and reports
 * room events to the host as event-name and string-payload pairs through EventCallbackHandler.
 * `init` must run first because `callback` and `activity` are lateinit, and `joinRoom` must run
 * before any method that reads `room`. `joinRoom` starts an IO coroutine that connects and, in a
 * child coroutine, collects room events into the private handlers. Those handlers turn
 * participants into JSON with `participantToJson` and forward the text to `callback`. Most other
 * calls start their own IO coroutine on the shared `room` and do not wait for it.
 */
package dev.saeed.livekit.unityplugin

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object Bridge {
    @JvmStatic
    lateinit var callback: EventCallbackHandler
    @JvmStatic
    lateinit var activity: Activity
    @JvmStatic
    lateinit var room: io.livekit.android.room.Room
    /**
     * Parent job of the latest joinRoom, so cancelling it stops both the connect step and its
     * child event collector.
     */
    private var roomJob: Job? = null

    @JvmStatic
    fun init(activity: Activity, callback: EventCallbackHandler) {
        this.callback = callback
        this.activity = activity
        // Sent on the caller's thread, straight after both fields are stored.
        callback.onEventPass("initiated", "")

    }



    @JvmStatic
    fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        callback.onEventPass("toasted", text)
    }

    @JvmStatic
    fun joinRoom(url: String, token: String) {
        // A room joined before is left first, so its connection and its event collector end.
        roomJob?.cancel()
        if (::room.isInitialized) room.disconnect()
        val audioHandler = AudioSwitchHandler(activity)
        audioHandler.loggingEnabled = true
        // The handler picks the first available device in this order: Bluetooth headset, then
        // wired headset, then speakerphone.
        audioHandler.preferredDeviceList = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Speakerphone::class.java
        )
        audioHandler.audioMode = AudioManager.MODE_IN_COMMUNICATION
        audioHandler.forceHandleAudioRouting = true

        // A new Room is built for every join, so references kept from an earlier call point at the
        // old room.
        room = LiveKit.create(
            appContext = activity,
            options = RoomOptions(),
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioHandler = audioHandler,
                )
            )
        )

        Log.i("LiveKit", "JoinRoom: $url")
        // The try only covers starting the coroutine; exceptions thrown inside it go to the
        // CoroutineExceptionHandler instead.
        try {
            // A failed connect ends the coroutine, and its event collector, in this handler.
            roomJob = CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> Log.e("LiveKit", "JoinRoom $e") }) {
                // Collecting in a child coroutine lets connect below proceed while events keep
                // flowing; unmatched event types are dropped by the empty else branch.
                launch {
                    room.events.events.collect { event ->
                        when (event) {
                            is RoomEvent.TrackSubscribed -> onTrackSubscribed(event)

                            is RoomEvent.Connected -> onConnected()

                            is RoomEvent.Disconnected -> onDisconnected()

                            is RoomEvent.FailedToConnect -> onConnectionFailed()

                            is RoomEvent.Reconnecting -> onReconnecting()

                            is RoomEvent.Reconnected -> onReconnected()

                            is RoomEvent.ActiveSpeakersChanged -> onActiveSpeakersChanged(
                                event
                            )

                            is RoomEvent.ConnectionQualityChanged -> onConnectionQualityChanged(
                                event
                            )

                            is RoomEvent.ParticipantConnected -> onParticipantConnected(event)

                            is RoomEvent.ParticipantDisconnected -> onParticipantDisconnected(event)


                            else -> {
                            }
                        }
                    }
                }
                // connect suspends until the room connects or throws, so the report and the mic
                // and camera settings below run only on success.
                room.connect(url, token)
                val meta = JSONObject()
                // A missing sid is sent as the text "null", not as JSON null.
                meta.put("roomId", room.sid?.toString() ?: "null")
                meta.put("meta", room.metadata)
                callback.onEventPass("connectedToRoom", meta.toString())

                val localParticipant = room.localParticipant
                localParticipant.setMicrophoneEnabled(true)
                localParticipant.setCameraEnabled(false)
            }

        } catch (e: Exception) {
            Log.e("LiveKit", "JoinRoom $e")
        }
    }

    @JvmStatic
    fun setMicEnabled(enable: Boolean) {
        // Each call starts an independent coroutine, so two quick calls can finish, and report, in
        // either order; enable true passes false to setMicrophoneMute.
        CoroutineScope(Dispatchers.IO).launch {
            room.setMicrophoneMute(!enable)
            callback.onEventPass("onMicEnabled", enable.toString())
        }

    }

    // Prefers a wired or Bluetooth headset, otherwise the built-in speaker.
    @JvmStatic
    fun routeAudioWithPriority() {
        try {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // True only when no wired headphones, wired headset or Bluetooth SCO output is listed;
            // for example, a device with just the built-in speaker and earpiece gives true.
            val useSpeaker = devices.none {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }

            // From API 31 the communication device is chosen from availableCommunicationDevices;
            // older versions only switch speakerphone on or off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val available = audioManager.availableCommunicationDevices
                val device = if (useSpeaker) {
                    available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                } else {
                    // Takes the first match in the system's list order and gives no preference
                    // among the three headset types.
                    available.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    }
                }
                if (device != null) {
                    val result = audioManager.setCommunicationDevice(device)
                    Log.i("AudioRoute", "Routing to device: ${device.type}, result: $result")
                    return
                }
                // When nothing matches, routing is left unchanged and the older speakerphone
                // switch is not tried.
                Log.w("AudioRoute", "No suitable communication device found")
                return
            }
            audioManager.isSpeakerphoneOn = useSpeaker
            Log.i("AudioRoute", if (useSpeaker) "Using speakerphone" else "Using headset")
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so callers get no failure signal.
            Log.e("AudioRoute", "Error routing audio: ${e.message}")
        }
    }

    @JvmStatic
    fun disconnect() {
        // Same behaviour as leaveRoom.
        leaveRoom()
    }

    @JvmStatic
    fun muteParticipantBySid(sid: String, state: Boolean) {
        val localParticipant = room.localParticipant
        // Sids are compared as strings, matching the form participantToJson sends to the host.
        if (localParticipant.sid.toString() == sid) {
            CoroutineScope(Dispatchers.IO).launch {
                // state goes straight to setMicrophoneEnabled, so true turns the local microphone
                // on.
                localParticipant.setMicrophoneEnabled(state)
            }
            return
        }
        // An unknown sid matches no one and the call does nothing.
        val participant = room.remoteParticipants.values.firstOrNull { it.sid.toString() == sid }
        if (participant != null) {
            // For a remote participant, true writes audioLevel 0.0 and false writes 1.0.
            if (state) {
                participant.audioLevel = 0.0f
            } else {
                participant.audioLevel = 1.0f
            }
        }
    }

    @JvmStatic
    fun setSpeakerEnabled(enable: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            // enable true passes false to setSpeakerMute; the event is sent only after that call
            // returns.
            room.setSpeakerMute(!enable)
            callback.onEventPass("setSpeakerEnabled", enable.toString())
        }

    }

    @JvmStatic
    fun leaveRoom() {
        try {
            // A disconnect failure goes to this handler, and then neither event below is sent.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> Log.e("LiveKit", "LeaveRoom $e") }) {
                room.disconnect()
                // onDisconnected is sent here and also by onDisconnected when the room emits its
                // Disconnected event.
                callback.onEventPass("onDisconnected", "")
                callback.onEventPass("onLeftRoom", "")
            }


        } catch (e: Exception) {
            Log.e("LiveKit", "LeaveRoom $e")

        }

    }

    /**
     * The connection-state handlers from here to onConnected forward the event name with an empty
     * payload.
     */
    private fun onReconnected() {
        callback.onEventPass("onReconnected", "")
    }

    private fun onReconnecting() {
        callback.onEventPass("onReconnecting", "")
    }

    private fun onConnectionFailed() {
        callback.onEventPass("onConnectionFailed", "")
    }

    private fun onDisconnected() {
        callback.onEventPass("onDisconnected", "")
    }

    private fun onConnected() {
        callback.onEventPass("onConnected", "")
    }

    /**
     * The payload looks like {"activeSpeakers":[{"sid":…}]}; an empty speaker list gives an empty
     * array.
     */
    private fun onActiveSpeakersChanged(event: RoomEvent.ActiveSpeakersChanged) {
        val jsonArray = JSONArray()
        for (speaker in event.speakers) {
            jsonArray.put(participantToJson(speaker))
        }
        val send = JSONObject()
        send.put("activeSpeakers", jsonArray)
        callback.onEventPass("onActiveSpeakersChanged", send.toString())
    }

    private fun onConnectionQualityChanged(event: RoomEvent.ConnectionQualityChanged) {
        val json = JSONObject()
        json.put("participant", participantToJson(event.participant))
        // The quality is sent as the text of its enum value.
        json.put("quality", event.quality.toString())
        callback.onEventPass("onConnectionQualityChanged", json.toString())
    }

    private fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        val json = JSONObject()
        json.put("participant", participantToJson(event.participant))
        callback.onEventPass("onTrackSubscribed", json.toString())
    }

    private fun onParticipantConnected(event: RoomEvent.ParticipantConnected) {
        val json = JSONObject()
        json.put("participant", participantToJson(event.participant))
        callback.onEventPass("onParticipantConnected", json.toString())
    }

    private fun onParticipantDisconnected(event: RoomEvent.ParticipantDisconnected) {
        val json = JSONObject()
        json.put("participant", participantToJson(event.participant))
        callback.onEventPass("onParticipantDisconnected", json.toString())
    }


    /**
     * Every participant event uses this shape; org.json's put drops the key when the value is
     * null, so a missing name or metadata leaves "name" or "meta" out.
     */
    private fun participantToJson(participant: Participant): JSONObject {
        val json = JSONObject()
        json.put("sid", participant.sid.toString())
        json.put("name", participant.name)
        json.put("meta", participant.metadata)
        json.put("audioLevel", participant.audioLevel)
        return json
    }
}
