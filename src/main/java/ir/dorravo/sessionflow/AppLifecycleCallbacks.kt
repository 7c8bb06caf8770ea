package ir.dorravo.sessionflow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.subjects.UnicastSubject

/**
 * Passes the name of each resumed and each paused activity to its subject. Each holds what comes
 * before its one subscriber, the background start, and hands that on in order when it subscribes.
 */
class AppLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    val activityResumeThrottler: Subject<String> = UnicastSubject.create<String>().toSerialized()
    val activityPauseThrottler: Subject<String> = UnicastSubject.create<String>().toSerialized()

    override fun onActivityResumed(activity: Activity) = activityResumeThrottler.onNext(activity.javaClass.simpleName)

    override fun onActivityPaused(activity: Activity) = activityPauseThrottler.onNext(activity.javaClass.simpleName)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

class ActivityResumeHandler(val sessionManager: SessionManager) : Function<String, Completable> {
    override fun apply(activity: String): Completable = Completable.fromAction { sessionManager.resumeActivity(activity) }
}
