/*
 * Gathers device, app and screen facts for the SDK and provides shared helpers for main-thread
 * scheduling, error reporting, cache sizing, hashing and number formatting. One main-looper
 * Handler backs runOnMainThread, runDelayed and cancelRunnable. getUserAgent uses that Handler to
 * load the WebView user agent on the UI thread while the caller blocks on a latch. The private
 * "com.adivery.sdk" preferences hold a last request time and a last location, written by
 * saveLastRequestTime and saveLocation and read back by isRequestTimeExpired and
 * loadCachedLocation.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException

object DeviceUtils {
    /**
     * Starts empty rather than null so the first getHttpAgent call reads the system property. If
     * that property is also empty, it is read again on every call.
     */
    private var userAgent: String? = ""
    /**
     * Stays null until loadWebViewUserAgent stores a value; once it is non-null, getUserAgent
     * returns it without touching the main thread.
     */
    private var webViewUserAgent: String? = null
    /**
     * Shared by runOnMainThread, runDelayed and cancelRunnable, so a Runnable posted through one
     * can be removed through cancelRunnable.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Throws(IOException::class)
    fun readStream(inputStream: InputStream): String? {
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int
        while (inputStream.read(buffer).also { length = it } != -1) {
            outputStream.write(buffer, 0, length)
        }
        return outputStream.toString("UTF-8")
    }

    fun getHttpAgent(): String? {
        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = System.getProperty("http.agent", "")
            } catch (e: Throwable) {
                Logger.info("Failed to obtain default HTTP agent string.", e)
            }
        }
        return userAgent
    }

    fun getNetworkOperatorName(context: Context): String? {
        // An empty operator name is normalised to null, so callers only need to handle one
        // "unknown" value.
        val result = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName ?: return null
        return if (TextUtils.isEmpty(result)) null else result
    }

    fun getInstallerPackageName(context: Context): String? {
        val packageName = context.packageName
        val packageManager = context.packageManager
        // On API 30 and later the install-source API is tried first. If it throws, control falls
        // through to the older per-package query, and null is returned only when both fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val source = packageManager.getInstallSourceInfo(packageName)
                return source.installingPackageName
            } catch (e: Exception) {
                Logger.error("Could not get package installation source info.")
            }
        }

        try {
            return packageManager.getInstallerPackageName(packageName)
        } catch (e: Exception) {
            Logger.error("Could not get installer package name.")
        }

        return null
    }

    fun getMarketAppPackages(context: Context): JSONArray {
        // Lists the packages of every activity that can handle a market "details" link. Any
        // failure during the query leaves the array with whatever was collected so far.
        val uri = Uri.parse("market://details?id=com.android.chrome")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val excludedPackages = JSONArray()
        try {
            val packageInfoList = context.packageManager
                .queryIntentActivities(intent, 0)
            for (info in packageInfoList) {
                val packageName = info.activityInfo.packageName
                if (!TextUtils.isEmpty(packageName)) {
                    excludedPackages.put(packageName)
                }
            }
        } catch (ignored: Exception) {
        }
        return excludedPackages
    }

    @SuppressLint("MissingPermission")
    fun findLastKnownLocation(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        // An empty Criteria lets the platform pick any provider, including disabled ones. A null
        // answer means there is no provider at all.
        val bestProvider: String = lm.getBestProvider(criteria, false) ?: return null
        var location: Location?
        try {
            location = lm.getLastKnownLocation(bestProvider)
            // When the best provider has no fix and more than one provider exists, each other
            // provider is tried in turn and the first non-null fix wins. Otherwise the result
            // stays null.
            if (location == null) {
                val allProviders = lm.allProviders
                if (allProviders.size > 1) {
                    for (provider in allProviders) {
                        if (provider != null && provider != bestProvider) {
                            location = lm.getLastKnownLocation(provider)
                            if (location != null) return location
                        }
                    }
                    return location
                }
            }
        } catch (e: SecurityException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        return location
    }

    fun getPackageInfo(context: Context): PackageInfo? {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // The app's own package should always resolve, so a miss is raised as an internal
            // AdiveryException.
            throw AdiveryException("Internal error", e)
        }
    }

    fun getScreenDensityDpi(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        return outMetrics.densityDpi
    }

    fun getScreenOrientation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation
        val configuration = context.resources.configuration
        val orientation: Int
        // Configuration gives only portrait or landscape, so display rotation decides the reverse
        // variants. For example, portrait with ROTATION_180 or ROTATION_270 gives
        // REVERSE_PORTRAIT, and any other rotation gives PORTRAIT. Landscape with 180 or 270 gives
        // REVERSE_LANDSCAPE, otherwise LANDSCAPE.
        orientation = when (configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> if (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_90
                || rotation != Surface.ROTATION_180 && rotation != Surface.ROTATION_270
            ) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
            Configuration.ORIENTATION_LANDSCAPE -> if (rotation != Surface.ROTATION_0
                && rotation != Surface.ROTATION_90
                && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
            ) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            else -> {
                Logger.info("Unknown screen orientation. Defaulting to portrait.")
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        return orientation
    }

    fun getScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val outSize = Point()
        display.getSize(outSize)
        return outSize
    }

    fun getUserAgent(context: Context): String? {
        // The WebView user agent is loaded on the UI thread while the calling thread waits for the result.
        val latch = CountDownLatch(1)

        if (webViewUserAgent != null) {
            return webViewUserAgent
        } else {
            // When the caller is already on the main thread, runOnMainThread runs the load inline,
            // so the latch is counted down before await and the wait cannot block.
            runOnMainThread(Runnable {
                loadWebViewUserAgent(context, latch)
            })
        }

        try {
            // loadWebViewUserAgent counts down in a finally block, so this wait ends even when the
            // load throws. On interruption the method carries on with whatever value is present.
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Falls back to the system HTTP agent when the WebView lookup produced nothing.
        return if (TextUtils.isEmpty(webViewUserAgent)) {
            getHttpAgent()
        } else webViewUserAgent
    }

    fun saveLastRequestTime(context: Context) {
        context.getSharedPreferences("com.adivery.sdk", Context.MODE_PRIVATE)
            .edit()
            .putLong("last_request_time", System.currentTimeMillis())
            .apply()
    }

    fun isRequestTimeExpired(context: Context): Boolean {
        val time =  context.getSharedPreferences("com.adivery.sdk", Context.MODE_PRIVATE)
            .getLong("last_request_time", 0)

        // True when more than 24 hours have passed since the stored time. With nothing stored, the
        // time is 0, so the result is always true.
        return TimeUnit.HOURS.toMillis(24) < System.currentTimeMillis() - time
    }

    fun loadCachedLocation(context: Context): Location? {
        val prefs = context.getSharedPreferences("com.adivery.sdk", Context.MODE_PRIVATE)
        val date = prefs.getLong("date", 0)
        // A cached location is used only when a timestamp was stored and it is at most one day
        // old. For example, a timestamp 25 hours old returns null.
        if (date != 0L && System.currentTimeMillis() - date <= TimeUnit.DAYS.toMillis(1)) {
            val location = Location("gps")
            // The values are parsed back from the decimal strings that saveLocation writes. The
            // "gps" provider name is only a label on the rebuilt Location.
            location.latitude = prefs.getString("lat", "0")!!.toDouble()
            location.longitude = prefs.getString("lng", "0")!!.toDouble()
            location.accuracy = prefs.getString("acc", "0")!!.toFloat()
            location.altitude = prefs.getString("alt", "0")!!.toDouble()
            return location
        }
        return null
    }

    fun wrapWithErrorReporting(runnable: Runnable): Runnable {
        return Runnable { runAndReportErrors(runnable) }
    }

    fun calculateDefaultCacheSize(dir: File): Long {
        // A 30 MiB fallback, which is the same as the lower clamp in calculateCacheSize.
        val default = 30 * 1024 * 1024
        return calculateCacheSize(dir, default.toLong())
    }

    fun calculateCacheSize(dir: File, default: Long): Long {
        var size = default
        val minSize = 30 * 1024 * 1024
        val maxSize = 100 * 1024 * 1024
        try {
            val stats = StatFs(dir.absolutePath)
            // 1/50th of the total filesystem space
            size = stats.blockCount * stats.blockSize.toLong() / 50
        } catch (e: IllegalArgumentException) {
            Logger.debug("cannot calculate cache size")
        }

        // The result is clamped to the range 30 to 100 MiB. For example, a 64 GiB volume gives
        // about 1.3 GiB and is cut to 100 MiB, while a 1 GiB volume gives about 20 MiB and is
        // raised to 30 MiB. The default is used only when StatFs throws, and it is clamped too.
        return size.coerceAtMost(maxSize.toLong()).coerceAtLeast(minSize.toLong())
    }

    fun runOnMainThread(command: Runnable) {
        val wrapped: Runnable = wrapWithErrorReporting(command)
        // Runs synchronously when already on the main thread, otherwise queues the task. Callers
        // must not assume the command has finished when this method returns.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            wrapped.run()
        } else {
            mainHandler.post(wrapped)
        }
    }

    fun openUrl(context: Context, url: String?) {
        try {
            Logger.info("Launching url: %s".format(url))
            // A null url throws here and is caught below, so it is only logged.
            // FLAG_ACTIVITY_NEW_TASK allows launching from a non-Activity context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url!!))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.warn("Failed to launch url: %s".format(url), e)
        }
    }

    fun runAndReportErrors(command: Runnable) {
        try {
            command.run()
        } catch (t: Throwable) {
            // A failure while reporting is swallowed so that the original throwable is the one
            // rethrown to the caller.
            try {
                ErrorReporter.report(t)
            } catch (ignore: Throwable) {
            }
            throw t
        }
    }

    @SuppressLint("NewApi")
    fun loadWebViewUserAgent(context: Context, latch: CountDownLatch) {
        val wv: WebView?
        try {
            // Before API 17 there is no static default-user-agent call, so a WebView is created
            // just to read its settings. That is why this must run on the UI thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wv = WebView(context)
                webViewUserAgent = wv.settings.userAgentString
            } else {
                webViewUserAgent = WebSettings.getDefaultUserAgent(context)
            }
        } catch (e: Throwable) {
            Logger.info("Failed to obtain HTTP agent string.", e)
        } finally {
            latch.countDown()
        }
    }

    fun getApplicationInfo(context: Context): ApplicationInfo? {
        try {
            // GET_META_DATA is requested so that getAdMobAppId can read the manifest meta-data
            // from the result.
            return context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("failed to load application info", e)
        }
        return null
    }

    /**
     * Check if data collector is available
     */
    val isDataCollectorAvailable: Boolean
        get() {
            var available: Boolean
            try {
                // Availability is decided purely by whether the class can be loaded at runtime.
                Class.forName("com.adivery.data.DataCollector")
                available = true
            } catch (ignored: ClassNotFoundException) {
                Logger.debug("data collector not found", ignored)
                available = false
            }
            return available
        }

    fun runDelayed(command: Runnable, delay: Long) {
        // Unlike runOnMainThread, the command is posted without error-reporting wrapping. To
        // cancel it, cancelRunnable must receive the same Runnable instance.
        mainHandler.postDelayed(command, delay)
    }

    fun cancelRunnable(command: Runnable) {
        mainHandler.removeCallbacks(command)
    }

    /**
     * minPercent is a fraction of the view's area. For example, a 200x100 view with a visible
     * rectangle of 200x50 gives 10000/20000 = 0.5, which passes a minPercent of 0.5.
     */
    fun isViewVisible(view: View, minPercent: Float): Boolean {
        try {
            val windowRect = Rect()
            val isVisibleRectNonEmpty = view.getGlobalVisibleRect(windowRect)
            val isViewShown = view.isShown && !isTransparent(view)
            val isWindowFocused = view.hasWindowFocus()
            // The view must have a non-empty visible rectangle, be shown, not be fully
            // transparent, and be in a focused window before its area is checked.
            val isVisible: Boolean = isVisibleRectNonEmpty && isViewShown && isWindowFocused
            if (!isVisible) {
                return false
            }
            val viewArea = (view.width * view.height).toFloat()
            if (viewArea == 0f) {
                return false
            }
            val percent = windowRect.width() * windowRect.height() / viewArea
            if (percent < minPercent) {
                Logger.verbose("Ad View is not completely visible ($percent), show wasn't tracked")
                return false
            }

            if (view.parent !is View) {
                return false
            }
            var root = view.parent as View
            // Walks up the parents until the window's content view is found. If it reaches a
            // parent that is not a View, the view is not attached under the content and counts as
            // invisible.
            while (root.id != android.R.id.content) {
                if (root.parent is View) {
                    root = root.parent as View
                } else {
                    return false
                }
            }

            val windowVisibleRect = Rect()
            root.getGlobalVisibleRect(windowVisibleRect)
            // The view's visible rectangle must overlap the content view's on-screen rectangle.
            if (!Rect.intersects(windowRect, windowVisibleRect)) {
                Logger.verbose("Ad View is out of current window, show wasn't tracked")
                return false
            }

            return true
        } catch (e: Exception) {
            Logger.error("Unexpected visibility tracker error occurred.", e)
        }
        return true
    }

    fun isTransparent(view: View): Boolean {
        return view.alpha == 0.0f
    }

    fun md5(data: ByteArray): ByteArray? {
        return try {
            val digester = MessageDigest.getInstance("MD5")
            digester.update(data)
            digester.digest()
        } catch (e: NoSuchAlgorithmException) {
            Logger.warn("MD5 hash is not supported.", e)
            null
        }
    }

    fun hashToBase36(str: String): String? {
        val md5 = md5(str.toByteArray(Charsets.UTF_8))
        // BigInteger reads the 16 digest bytes as a signed two's-complement value, and abs makes
        // the base-36 text free of a minus sign.
        return BigInteger(md5!!).abs().toString(36)
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            Logger.debug("Failed to close closeable.", e)
        }
    }

    fun dpToPx(dp: Int, context: Context) = dpToPx(dp.toFloat(), context)

    fun dpToPx(dp: Float, context: Context): Float {
        // Negative values are returned unchanged and are not scaled.
        if (dp < 0) return dp
        val density: Float = context.resources.displayMetrics.densityDpi.toFloat()

        // Scales by densityDpi over 160. For example, 480 dpi gives a factor of 3, so 10 dp
        // becomes 30 px.
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT)
    }

    fun formatNumber(number: Double, fraction: Int): String? {
        // Locale.US fixes the input symbols to "," for grouping and "." for decimals, so the
        // character table below matches. For example, 1234.5 with fraction 2 first becomes
        // "1,234.50".
        val format = NumberFormat.getNumberInstance(Locale.US)
        format.minimumFractionDigits = fraction
        format.maximumFractionDigits = fraction
        var s = format.format(number)
        // Each of the 12 characters in the first string is replaced by the character at the same
        // index in the second string, covering the digits 0 to 9 and both separators.
        for (j in 0..11) {
            s = s.replace(("0123456789,.")[j], ("۰۱۲۳۴۵۶۷۸۹٬٫")[j], false)
        }
        return s
    }

    fun getAdMobAppId(context: Context): String? {
        val appInfo = getApplicationInfo(context) ?: return null
        val metaData = appInfo.metaData
        // Returns null when the app has no manifest meta-data or the key is absent.
        return metaData?.getString("com.google.android.gms.ads.APPLICATION_ID")
    }

    /**
     * open url using adivery configs
     * @param context app context
     * @param jsonConfig landing configs as a JSON array
     */
    fun openLandingUrl(context: Context, jsonConfig: String) {
        try {
            val actions = JSONArray(jsonConfig)
            val objects = (0 until actions.length()).map { actions.getJSONObject(it) }
            // The JSON objects are tried in array order, and the loop stops at the first
            // ActionHandler whose open returns true. Malformed JSON is logged and nothing is
            // opened.
            for (action in objects) {
                val handler = ActionHandler(action)
                if (handler.open(context)) break
            }
        } catch (je: JSONException) {
            Logger.error("Cannot open landing url with config", je)
        }
    }

    fun saveLocation(context: Context, location: Location) {
        // Values are stored as decimal strings, and the "date" stamp is what loadCachedLocation
        // checks for freshness.
        context.getSharedPreferences("com.adivery.sdk", Context.MODE_PRIVATE)
            .edit()
            .putLong("date", System.currentTimeMillis())
            .putString("lat", "" + location.latitude)
            .putString("lng", "" + location.longitude)
            .putString("acc", "" + location.accuracy)
            .putString("alt", "" + location.altitude)
            .apply()
    }

}
