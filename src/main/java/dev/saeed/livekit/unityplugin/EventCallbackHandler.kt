package dev.saeed.livekit.unityplugin

/** Implemented by the game engine: every result of Bridge reaches it as an event name and its data. */
interface EventCallbackHandler {
    fun onEventPass(eventName: String, data: String)
}
