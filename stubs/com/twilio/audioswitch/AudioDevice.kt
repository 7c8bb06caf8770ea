// Stand-in for com.twilio.audioswitch.AudioDevice (the audio-switch library, shipped as an AAR): the
// device kinds an audio handler can prefer. An app brings the real library; this jar leaves stubs/ out.
package com.twilio.audioswitch

sealed class AudioDevice(val name: String) {
    class BluetoothHeadset(name: String = "Bluetooth") : AudioDevice(name)
    class WiredHeadset(name: String = "Wired Headset") : AudioDevice(name)
    class Speakerphone(name: String = "Speakerphone") : AudioDevice(name)
}
