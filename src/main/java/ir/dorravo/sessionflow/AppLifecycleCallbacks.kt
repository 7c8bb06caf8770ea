package ir.dorravo.sessionflow

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.Relay
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function

/** Passes the name of each resumed and each paused activity to its relay. */
class AppLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    val activityResumeThrottler: Relay<String> = PublishRelay.create<String>().toSerialized()
    val activityPauseThrottler: Relay<String> = PublishRelay.create<String>().toSerialized()

    override fun onActivityResumed(activity: Activity) = activityResumeThrottler.accept(activity.javaClass.simpleName)

    override fun onActivityPaused(activity: Activity) = activityPauseThrottler.accept(activity.javaClass.simpleName)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

class ActivityResumeHandler(val sessionManager: SessionManager) : Function<String, Completable> {
    override fun apply(activity: String): Completable = Completable.fromAction { sessionManager.resumeActivity(activity) }
}
