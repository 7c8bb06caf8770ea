/*
 * A checked exception that passes its message and optional cause straight to Exception.
 */
package ir.dorravo.messaging

class EventRestoreException(
    message: String,
    e: Throwable?
) : Exception(message, e)
