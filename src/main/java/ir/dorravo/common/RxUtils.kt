/*
 * Wraps the wall-clock time in milliseconds, not uptime, as Time.
 */
package ir.dorravo.common

import ir.dorravo.utils.Time

object RxUtils {
    fun now() = Time(System.currentTimeMillis())
}
