package ir.dorravo.session

import ir.dorravo.utils.Time

/** One activity shown in a session: since [startTime], for [duration] milliseconds once paused. */
data class SessionActivity(val name: String, val startTime: Time, var duration: Long = 0)

class SessionException(message: String, vararg val data: Pair<String, Any?>) : Exception(message)
