/*
 * Reports an uncaught crash as a Sentry-style JSON model, then passes the crash on to the previous
 * handler. The model is built from the device, the app, the user and the session state held in the
 * SDK's component. uncaughtException guards the report, so a failure while reporting is logged and
 * the previous handler still runs. report serialises the model with the component's Moshi and
 * posts it on a separate thread, waiting up to five seconds for it.
 */
package ir.dorravo.n0

import android.os.Build
import ir.dorravo.core.MetrixHolder
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.network.MetrixApi
import ir.dorravo.sentry.model.AppModel
import ir.dorravo.sentry.model.ContextModel
import ir.dorravo.sentry.model.DeviceModel
import ir.dorravo.sentry.model.ExceptionModel
import ir.dorravo.sentry.model.FrameModel
import ir.dorravo.sentry.model.OSModel
import ir.dorravo.sentry.model.SentryCrashModel
import ir.dorravo.sentry.model.StackTraceModel
import ir.dorravo.sentry.model.TagsModel
import ir.dorravo.sentry.model.UserModel
import ir.dorravo.utils.log.Logger

/** Reports an uncaught crash to the config's sentryDSN, then hands it to the [previous] handler. */
class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // No report is made when the component is missing or is of another class. Exceptions from
        // building or sending the report are logged, so the crash still reaches the previous
        // handler.
        try {
            (MetrixHolder.component as? DaggerMetrixComponent)?.let { report(it, error) }
        } catch (e: Exception) {
            Logger.error("Crash", e)
        }
        // Called after the report, so the previous handler, which by default ends the process,
        // does not cut the report short.
        previous?.uncaughtException(thread, error)
    }

    private fun report(component: DaggerMetrixComponent, error: Throwable) {
        val context = component.context
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val metrics = context.resources.displayMetrics
        val os = "Android ${Build.VERSION.RELEASE}"
        val device = DeviceModel(
            model = Build.MODEL, manufacturer = Build.MANUFACTURER, brand = Build.BRAND,
            architecture = Build.SUPPORTED_ABIS.firstOrNull(), screenDensity = metrics.densityDpi,
            screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}"
        )
        // The advertising id is null if the background read has not set adInfo yet.
        val user = UserModel(id = component.userApi().getUserId(), adId = component.advertisingIdProvider.get().adInfo?.id)
        val tags = TagsModel(
            brand = Build.BRAND, packageName = context.packageName, targetSDKVersion = context.applicationInfo.targetSdkVersion,
            minSDKVersion = context.applicationInfo.minSdkVersion, level = "fatal", os = os,
            sessionNumber = component.sessionManager().sessionIdProvider.sessionNumber,
            attributed = component.attributionHandler().isAttributionDone
        )
        // Walks the cause chain starting from the crash itself, taking at most ten throwables. The
        // limit also bounds a chain whose causes loop.
        val exceptions = generateSequence(error) { it.cause }.take(10).map { throwable ->
            val frames = throwable.stackTrace.reversed().map {
                FrameModel(it.fileName, it.className, it.className.startsWith(context.packageName), it.methodName, it.lineNumber)
            }
            ExceptionModel(throwable.javaClass.simpleName, throwable.message, throwable.javaClass.`package`?.name, StackTraceModel(frames))
        }.toList()
        val model = SentryCrashModel(
            message = error.toString(), release = packageInfo.versionName,
            contexts = ContextModel(app = AppModel(context.packageName, packageInfo.versionName),
                os = OSModel("Android", Build.VERSION.RELEASE, Build.VERSION.SDK_INT), device = device, user = user),
            tags = tags, exception = exceptions
        )
        val body = component.moshi.get().build().adapter(SentryCrashModel::class.java).toJson(model)
        val url = component.configProvider.get().config.sentryDSN
        // The crash may be on the main thread, where Android allows no network.
        val sender = Thread {
            try {
                MetrixApi.post(url, body)
            } catch (e: Exception) {
                Logger.error("Crash", e)
            }
        }
        sender.start()
        // Waits at most five seconds for the post. After that, the crash is passed on whether or
        // not the report was sent.
        sender.join(5_000)
    }
}
