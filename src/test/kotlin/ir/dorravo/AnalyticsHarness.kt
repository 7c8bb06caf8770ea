/*
 * Shared base for the analytics tests. Each test gets a freshly started server whose address is
 * published as a system property, and all log items go to logs through a single handler. start
 * follows the host's launch: it sets the server config, runs the content provider, waits for the
 * post-init relay, then fetches config. postAll and posted let a test flush queued event posts and
 * read what reached the server. The uncaught-exception handler seen at construction is restored
 * after each test, because starting installs another.
 */
package ir.dorravo

import android.app.Application
import androidx.work.WorkManager
import ir.dorravo.core.MetrixHolder
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.internal.MetrixInitializer
import ir.dorravo.utils.log.LogHandler
import ir.dorravo.utils.log.LogItem
import ir.dorravo.utils.log.Logger
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.AnalyticsServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Starts the analytics part as the Android host does, against the analytics server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AnalyticsHarness {
    val server = AnalyticsServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, since log items arrive from background threads while a test reads them
     * in await.
     */
    val logs = CopyOnWriteArrayList<LogItem>()
    lateinit var component: DaggerMetrixComponent
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun startServer() {
        server.start()
        System.setProperty("ir.dorravo.server.url", server.url)
        synchronized(Logger) {
            // Clearing first drops handlers left by an earlier test, so only this test's list
            // receives items.
            Logger.handlers.clear()
            Logger.handlers.add(object : LogHandler {
                override fun onLog(item: LogItem) {
                    logs.add(item)
                }
            })
        }
    }

    @After
    fun stopServer() {
        server.stop()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    /** The host's part: the content provider starts the SDK; returns once the background start ran. */
    fun start(config: JSONObject = JSONObject(), whileStarting: () -> Unit = {}): DaggerMetrixComponent {
        // Set before the provider runs so the launch's config fetch returns it.
        server.config = config
        Robolectric.setupContentProvider(MetrixInitializer::class.java)
        // Runs after the provider has returned but before the wait below, while the background
        // start may still be under way.
        whileStarting()
        component = MetrixHolder.component as DaggerMetrixComponent
        // Blocks until postInitRelay emits true, failing after ten seconds.
        component.relays.get().postInitRelay.filter { it }.timeout(10, TimeUnit.SECONDS).blockingFirst()
        component.configProvider.get().fetch()
        return component
    }

    internal val tracker get() = component.eventTracker.get()

    fun await(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs the pending event posts now, and waits until the store is empty. */
    fun postAll() {
        // Runs the work due within a day from now, which covers delayed post work, then waits
        // until the event store is empty.
        WorkManager.getInstance(app).runDueWork(TimeUnit.DAYS.toMillis(1))
        await("events posted") { component.postOfficeProvider.get().eventStore.size() == 0 }
    }

    fun posted(type: String) = server.postedEvents().filter { it.getString("type") == type }
}
