package ir.dorravo.sessionflow

import io.reactivex.rxjava3.functions.Action
import ir.dorravo.common.RxUtils

class ActivityFinishAction(
    val flow: ActivityDurationUpdater,
) : Action {
    /**
     * Runs through doFinally, so after success and error alike.
     */
    override fun run() {
        ActivityState.isRunning = false
        flow.sessionManager.apply {
            lastSessionTime = RxUtils.now()
            // lastSessionTime is set before false is pushed to sessionStateRelay.
            sessionStateRelay.accept(false)
        }
    }
}
