/*
 * Filters log items by level and prints them to logcat, mapping each level to an Android log
 * priority.
 */
package ir.dorravo.n0.g0

import android.util.Log
import ir.dorravo.utils.log.LogHandler
import ir.dorravo.utils.log.LogItem
import ir.dorravo.utils.log.LogLevel

/** Writes items at or above [level] to logcat under [tag], with their tags and data when asked. */
class ConsoleLogHandler(
    private val tag: String,
    private val level: LogLevel,
    private val includeTags: Boolean,
    private val includeData: Boolean
) : LogHandler {
    override fun onLog(item: LogItem) {
        if (item.level < level) return
        var text = item.message.orEmpty()
        if (includeTags) text = "${item.tags} $text"
        // Data is appended only when there is some, so items without data gain no trailing text.
        if (includeData && item.data.isNotEmpty()) text = "$text ${item.data}"
        val priority = when (item.level) {
            LogLevel.TRACE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO -> Log.INFO
            LogLevel.WARN -> Log.WARN
            LogLevel.ERROR -> Log.ERROR
        }
        // A throwable's stack trace goes into the same message after a line break, so it stays
        // with its text.
        Log.println(priority, tag, text + (item.throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }
}
