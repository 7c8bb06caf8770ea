/*
 * Filters, fans out and optionally reschedules log items. The level helpers wrap a tag, message,
 * throwable and data pairs in a LogItem and pass it to the public log, which drops items below the
 * filter and delivers the rest to a snapshot of the handlers.
 */
package ir.dorravo.utils.log

import io.reactivex.rxjava3.core.Scheduler

/**
 * Declaration order is severity order, since log compares levels with <.
 */
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }

/** Receives every log item that passes the logger's filter. */
interface LogHandler {
    fun onLog(item: LogItem)
}

class LogItem(var level: LogLevel = LogLevel.DEBUG, val tags: List<String> = emptyList()) {
    var message: String? = null
        private set
    var throwable: Throwable? = null
        private set
    val data = LinkedHashMap<String, Any?>()

    fun message(message: String) = apply { this.message = message }

    fun throwable(throwable: Throwable) = apply { this.throwable = throwable }
}

/** The SDK's logger: items at or above [levelFilter] go to each handler, on [scheduler] when set. */
object Logger {
    var scheduler: Scheduler? = null
    val handlers: MutableList<LogHandler> = ArrayList()
    var levelFilter = LogLevel.INFO

    fun newLogItem() = LogItem()

    fun log(item: LogItem) {
        // Under the default INFO filter, TRACE and DEBUG items stop here.
        if (item.level < levelFilter) return
        // The snapshot lets handlers be added or removed while this item is being delivered.
        val targets = synchronized(this) { handlers.toList() }
        val deliver = Runnable { targets.forEach { it.onLog(item) } }
        // Without a scheduler, delivery runs on the caller's thread before log returns.
        scheduler?.scheduleDirect(deliver) ?: deliver.run()
    }

    private fun log(level: LogLevel, tag: String, message: String?, error: Throwable?, data: Array<out Pair<String, Any?>>) {
        val item = LogItem(level, listOf(tag))
        message?.let { item.message(it) }
        error?.let { item.throwable(it) }
        item.data.putAll(data)
        log(item)
    }

    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>) = log(LogLevel.TRACE, tag, message, null, data)

    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) = log(LogLevel.DEBUG, tag, message, null, data)

    fun info(tag: String, message: String, vararg data: Pair<String, Any?>) = log(LogLevel.INFO, tag, message, null, data)

    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) = log(LogLevel.WARN, tag, message, null, data)

    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) = log(LogLevel.ERROR, tag, message, null, data)

    /**
     * A throwable without a message leaves the item's message null.
     */
    fun error(tag: String, error: Throwable) = log(LogLevel.ERROR, tag, error.message, error, emptyArray())
}
