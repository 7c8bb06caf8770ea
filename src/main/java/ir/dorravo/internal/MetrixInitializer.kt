/*
 * Bootstraps the SDK as an InitProvider. setupMetrix wraps the default uncaught-exception handler,
 * builds the Dagger component from the application context, installs console logging, starts
 * config, registers activity lifecycle callbacks and then publishes the component through
 * MetrixHolder. initialize runs that setup and emits true on preInitRelay. It then hands the
 * remaining steps to subscribeInBackground: restoring the session number, fetching the advertising
 * ID, subscribing session and activity streams, starting a session, migrating a legacy user ID and
 * wiring deeplinks and attribution, ending with true on postInitRelay. Every step reads the shared
 * metrix component, so setupMetrix must run first.
 */
package ir.dorravo.internal

import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import dagger.internal.Preconditions
import ir.dorravo.AttributionRequester
import ir.dorravo.DeeplinkCallback
import ir.dorravo.MetrixManifestException
import ir.dorravo.core.MetrixHolder
import ir.dorravo.core.Schedulers
import ir.dorravo.h0.ContextModule
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.i0.AdapterFactories
import ir.dorravo.i0.completeWithErrorLog
import ir.dorravo.i0.subscribeInBackground
import ir.dorravo.i0.subscribeWithErrorLog
import ir.dorravo.sessionflow.ActivityDurationUpdater
import ir.dorravo.sessionflow.ActivityResumeHandler
import ir.dorravo.sessionflow.ErrorToEmptyFunction
import ir.dorravo.sessionflow.IsFalsePredicate
import ir.dorravo.sessionflow.IsTruePredicate
import ir.dorravo.sessionflow.SessionEndCanceller
import ir.dorravo.sessionflow.SessionEndScheduler
import ir.dorravo.n0.AdvertisingIdInfo
import ir.dorravo.n0.CrashHandler
import ir.dorravo.n0.g0.ConsoleLogHandler
import ir.dorravo.utils.InitProvider
import ir.dorravo.utils.log.LogLevel
import ir.dorravo.utils.log.Logger
import java.io.IOException

/**
 * Used for initializing Metrix SDK.
 */
internal class MetrixInitializer : InitProvider() {

    /**
     * Assigned in setupMetrix; reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var metrix: DaggerMetrixComponent

    /**
     * Dagger SDK initializations
     */
    @Throws(MetrixManifestException::class)
    fun setupMetrix(context: Context) {
        // The current handler is captured before being replaced so it can be handed to
        // CrashHandler rather than lost.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(defaultUncaughtExceptionHandler)
        )
        val applicationContext: Context = context.applicationContext
        // Only the application context reaches the component through ContextModule;
        // checkBuilderRequirement throws IllegalStateException if the module is null.
        val contextModule = Preconditions.checkNotNull(ContextModule(applicationContext))
        Preconditions.checkBuilderRequirement(contextModule, ContextModule::class.java)
        metrix = DaggerMetrixComponent(contextModule)

        // Console logging
        Logger.scheduler = Schedulers.cpu
        val consoleHandler = ConsoleLogHandler("Metrix", LogLevel.INFO, false, false)
        // Logger is global, so the scheduler, handlers and level filter set here shape every later
        // Logger call; the handler list is changed while holding Logger's monitor.
        synchronized(Logger) {
            Logger.handlers.add(consoleHandler)
        }
        Logger.levelFilter = LogLevel.TRACE

        metrix.configProvider.get().start()
        metrix.moshi.get().add(AdapterFactories.instance)

        // Register activity lifecycle callbacks
        (context.applicationContext as Application)
            .registerActivityLifecycleCallbacks(metrix.lifecycleCallbacks.get())

        // Set last, so if any earlier step throws, this call leaves MetrixHolder.component
        // unassigned.
        MetrixHolder.component = metrix
    }

    /**
     * Initializes the SDK; failures are logged instead of being thrown.
     * @param context context for initialization
     */
    override fun initialize(context: Context) {
        try {
            Log.i("Metrix", "Starting Metrix initialization")

            setupMetrix(context)

            Logger.info("Initialization", "Metrix pre initialization complete")

            // Signals that synchronous setup finished; postInitRelay gets its true value only at
            // the end of the background block.
            metrix.relays.get().preInitRelay.accept(true)

            Logger.trace("Initialization", "Starting post initialization")

            subscribeInBackground {

                // Session ID check
                val sessionData = metrix.sessionManagerProvider.get()
                if (sessionData.sessionIdProvider.hasPreviousSession) {
                    val store = sessionData.keyValueStore
                    // -1 marks nothing usable: a stored 7L makes sessionNumber 7, while a missing
                    // key or a non-Long value (the cast throws ClassCastException, caught as
                    // RuntimeException) leaves sessionNumber untouched.
                    var previousSessionNum = -1
                    val storedSessionNum = try {
                        synchronized(store) {
                            store.get("long_store", "previous_session_num") as Long?
                        }
                    } catch (e: RuntimeException) {
                        null
                    }
                    if (storedSessionNum != null) {
                        // toInt keeps the low 32 bits, so a stored value past Int range may turn
                        // negative and then be skipped by the check below.
                        previousSessionNum = storedSessionNum.toInt()
                    }
                    if (previousSessionNum >= 0) {
                        sessionData.sessionIdProvider.sessionNumber = previousSessionNum
                    }
                }

                // Advertising ID retrieval
                val advertisingIdProvider = metrix.advertisingIdProvider.get()
                // AdvertisingIdClient must not be called on the main thread, so there the lookup
                // is skipped with a warning and adInfo stays unset.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Logger.warn("Utils", "Attempted to retrieve Advertising Id in main thread")
                } else {
                    try {
                        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(advertisingIdProvider.context)
                        advertisingIdProvider.adInfo = AdvertisingIdInfo(
                            advertisingIdInfo?.id,
                            advertisingIdInfo?.isLimitAdTrackingEnabled
                        )
                    } catch (e: Exception) {
                        // The exception type picks the log entry: ClassNotFoundException gets a
                        // dependency hint without the throwable, I/O and Play services errors are
                        // logged with it, anything else goes through Logger.error, and adInfo is
                        // left as it was.
                        when (e) {
                            is ClassNotFoundException -> {
                                val item = Logger.newLogItem()
                                    .message("Error trying to retrieve advertisement id. Probably missing \"com.google.android.gms:play-services-ads\" dependency in gradle file.")
                                item.level = LogLevel.ERROR
                                Logger.log(item)
                            }
                            is IOException,
                            is GooglePlayServicesNotAvailableException,
                            is GooglePlayServicesRepairableException -> {
                                val item = Logger.newLogItem()
                                    .message("Error trying to retrieve advertisement id.")
                                    .throwable(e)
                                item.level = LogLevel.ERROR
                                Logger.log(item)
                            }
                            else -> Logger.error("Unknown error occurred while retrieving advertising id", e)
                        }
                    }
                }

                // Session manager listener initialization
                metrix.sessionManagerProvider.get().run {
                    // sessionStateRelay is split by value: false values go to SessionEndScheduler
                    // and true values to SessionEndCanceller, both on the cpu scheduler.
                    sessionStateRelay
                        .observeOn(Schedulers.cpu)
                        .filter(IsFalsePredicate)
                        .doOnNext(SessionEndScheduler(this))
                        .subscribeWithErrorLog()

                    // Unlike the chain above, errors here go to ErrorToEmptyFunction through
                    // onErrorResumeNext before reaching the error-logging subscriber.
                    sessionStateRelay
                        .observeOn(Schedulers.cpu)
                        .filter(IsTruePredicate)
                        .doOnNext(SessionEndCanceller(this))
                        .onErrorResumeNext(ErrorToEmptyFunction)
                        .subscribeWithErrorLog()

                    // Each resume emission becomes a Completable from ActivityResumeHandler;
                    // flatMapCompletable merges them, so handlers for close emissions may overlap,
                    // and pause emissions below are handled the same way by
                    // ActivityDurationUpdater.
                    appLifecycleListener.activityResumeThrottler.observeOn(Schedulers.cpu)
                        .observeOn(Schedulers.cpu)
                        .flatMapCompletable(ActivityResumeHandler(this))
                        .completeWithErrorLog()

                    appLifecycleListener.activityPauseThrottler.observeOn(Schedulers.cpu)
                        .observeOn(Schedulers.cpu)
                        .flatMapCompletable(ActivityDurationUpdater(this))
                        .completeWithErrorLog()
                }

                // Start a new session if it is not ongoing
                metrix.sessionManager().run {
                    // The listeners are subscribed above, so session-state values emitted from
                    // here on reach them; an active session only gets its end scheduled.
                    if (isSessionActive) {
                        sessionEndScheduler.scheduleEnd()
                    } else {
                        startNewSession()
                    }
                }

                // Handle User ID
                metrix.userApi().run {
                    // A user ID already set is kept; only an empty one triggers the lookup in the
                    // legacy key-value store.
                    if (getUserId().isEmpty()) {
                        val legacyUserIdStore = legacyStorage.keyValueStore
                        val legacyUserId = try {
                            synchronized(legacyUserIdStore) {
                                // A missing key yields null and a non-String value throws
                                // ClassCastException, caught below as RuntimeException, so both
                                // end with no migration.
                                legacyUserIdStore.get("store", "metrix_user_id") as String?
                            }
                        } catch (e: RuntimeException) {
                            null
                        }
                        if (legacyUserId != null) {
                            Logger.debug("UserApi", "Legacy userId was found for current user", "id" to legacyUserId)
                            setUserId(legacyUserId)
                        }
                    }
                    // Covers both an ID that was already present and one just migrated; with no
                    // ID, userIdRelay receives nothing here.
                    if (getUserId().isNotEmpty()) {
                        userIdHolder.userIdRelay.accept(true)
                    }
                }

                // Handle deeplinks
                metrix.attributionHandler().run {
                    // Every deeplink relay value is delivered on the cpu scheduler to a
                    // DeeplinkCallback built from this handler.
                    deeplinkThrottler.relay
                        .observeOn(Schedulers.cpu)
                        .subscribeWithErrorLog(onNext = DeeplinkCallback(this))

                    // default handler for first install attribution
                    if (!isAttributionDone) {
                        // The attribution request waits for the first userIdRelay value that
                        // passes IsTruePredicate and runs once, because of take(1).
                        if (freshInstallChecker.isFreshInstall()) {
                            // ignoreElements drops the Boolean itself, so AttributionRequester
                            // runs as the completion action once the first matching value has
                            // arrived.
                            userIdHolder.userIdRelay
                                .filter(IsTruePredicate)
                                .take(1)
                                .ignoreElements()
                                .observeOn(Schedulers.cpu)
                                .completeWithErrorLog(onComplete = AttributionRequester(this))
                        } else {
                            // Non-fresh installs get only this log, so no attribution request is
                            // set up even though isAttributionDone is false.
                            Logger.info("Attribution", "This is not considered as a fresh installation. No request for attribution will be made.")
                        }
                    }
                }

                Logger.debug("Initialization", "Engine is unity")
                Logger.debug("Initialization", "Metrix initialization complete")
                metrix.relays.get().postInitRelay.accept(true)
            }
        } catch (e: Exception) {
            Logger.error("Initialization", e)
            // If setup failed before ConsoleLogHandler was added, the failure is also written with
            // android.util.Log.
            if (Logger.handlers.firstOrNull { it is ConsoleLogHandler } == null)
                Log.e("Metrix", "Initializing Metrix failed", e)
        } catch (af: AssertionError) {
            Logger.error("Initialization", af)
            if (Logger.handlers.firstOrNull { it is ConsoleLogHandler } == null)
                Log.e("Metrix", "Initializing Metrix failed", af)
        }
    }
}
