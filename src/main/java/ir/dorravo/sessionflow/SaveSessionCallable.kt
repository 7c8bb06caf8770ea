/*
 * A Callable that saves the session manager's activities as spans, stamped with lastSessionTime.
 * Both values are read when call runs, not at construction.
 */
package ir.dorravo.sessionflow

import java.util.concurrent.Callable

class SaveSessionCallable(
    val sessionManager: SessionManager,
) : Callable<Unit> {
    override fun call() =
        sessionManager.sessionStorage.save(
            spans = sessionManager.activities,
            savedAt = sessionManager.lastSessionTime
        )
}
