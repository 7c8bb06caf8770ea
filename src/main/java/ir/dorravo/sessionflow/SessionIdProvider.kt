package ir.dorravo.sessionflow

import ir.dorravo.utils.IdGenerator
import ir.dorravo.utils.KeyValueStore

/** The current session's id and number; both are kept, so a new process picks them up again. */
class SessionIdProvider internal constructor(private val store: KeyValueStore) {
    var sessionId = ""
        private set
    var sessionNumber = 0

    /** A session of an earlier launch left its id behind. */
    val hasPreviousSession get() = store.get(STORE, SESSION_ID) != null

    /** Loads the kept session id if this process has none yet; it never makes a new one. */
    fun refresh() {
        if (sessionId.isEmpty()) sessionId = store.get(STORE, SESSION_ID) as String? ?: ""
    }

    internal fun newSession() {
        sessionId = IdGenerator.generateId(36)
        sessionNumber++
        store.put(STORE, SESSION_ID, sessionId)
        store.put("long_store", "previous_session_num", sessionNumber.toLong())
    }

    private companion object {
        const val STORE = "store"
        const val SESSION_ID = "session_id"
    }
}
