package com.adivery.sdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

interface Request<T> {
    fun get(): T
}

/** The request could not reach the server, or the server failed. */
class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The server refused the request, or its answer made no sense. */
class AdiveryException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** Runs [block] on the main thread: at once when already there. */
fun onUiThread(block: () -> Unit) = DeviceUtils.runOnMainThread(Runnable(block))

object Logger {
    private const val TAG = "Adivery"

    @Volatile
    private var testMode = false

    /** In test mode the debug and verbose lines are written too. */
    fun setTestMode(enabled: Boolean) {
        testMode = enabled
    }

    private fun write(priority: Int, message: String, error: Throwable?) {
        if (priority < Log.INFO && !testMode) return
        Log.println(priority, TAG, message + (error?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }

    fun verbose(message: String) = write(Log.VERBOSE, message, null)

    fun debug(message: String, error: Throwable? = null) = write(Log.DEBUG, message, error)

    fun info(message: String, error: Throwable? = null) = write(Log.INFO, message, error)

    fun warn(message: String, error: Throwable? = null) = write(Log.WARN, message, error)

    fun error(message: String, error: Throwable? = null) = write(Log.ERROR, message, error)

    fun log(message: String, error: Throwable? = null) = info(message, error)

    fun d(message: String) = debug(message)

    fun w(message: String) = warn(message)

    fun e(message: String, error: Throwable) = error(message, error)
}

object ErrorReporter {
    fun report(error: Throwable) = Logger.error("Unexpected error", error)
}

/**
 * Sends the ad server's cookies back to it: before each request the kept cookies for its URL are
 * added, after the answer its Set-Cookie headers are kept. Adivery installs the cookie manager.
 */
object ConnectionTracker {
    @Volatile
    var cookieManager: CookieManager? = null

    fun beforeRequest(connection: HttpURLConnection) {
        val cookies = cookieManager?.get(connection.url.toURI(), emptyMap()) ?: return
        cookies.forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
    }

    fun afterResponse(connection: HttpURLConnection) {
        cookieManager?.put(connection.url.toURI(), connection.headerFields)
    }
}

/** The server's URL for each event of an ad or a network; track reports one by fetching its URL. */
class AdEvents(private val json: JSONObject?) {
    fun track(event: String) {
        val url = json?.optString(event).orEmpty()
        if (url.isEmpty()) return
        CompletableFuture.runAsync {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                ConnectionTracker.beforeRequest(connection)
                Logger.d("Event $event tracked: ${connection.responseCode}")
                ConnectionTracker.afterResponse(connection)
                connection.disconnect()
            } catch (e: Exception) {
                Logger.warn("Failed to track $event", e)
            }
        }
    }

    override fun toString() = json.toString()
}

/** One way to open an ad's landing: its url, in the app [package] names when that one is given. */
class ActionHandler(private val action: JSONObject) {
    fun open(context: Context): Boolean {
        val url = action.optString("url").ifEmpty { return false }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        action.optString("package").ifEmpty { null }?.let { intent.setPackage(it) }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

/** The ads' files (icons, images), fetched once an ad is parsed; keyed as the ad's view asks: scheme, host and path. */
object AssetStore {
    private val files = ConcurrentHashMap<String, ByteArray>()

    private fun key(url: String) = Uri.parse(url).let { it.scheme + "://" + it.host + it.path }

    fun fetch(url: String) {
        if (files.containsKey(key(url))) return
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            files[key(url)] = connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    fun openStream(url: String): InputStream? = files[key(url)]?.let { ByteArrayInputStream(it) }
}
