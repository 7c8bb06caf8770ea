package com.adivery.sdk

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/**
 * Watches a view on the main thread: once at least minPercent of it has stayed on screen for
 * minVisibleMillis, the listener hears it was shown, then that tracking is finished.
 */
object ViewVisibilityTracker {
    interface ViewVisibilityListener {
        fun onViewShown()
        fun onViewTrackingFinished()
    }

    private const val CHECK_INTERVAL = 100L
    private val checks = WeakHashMap<View, Runnable>()

    fun track(view: View, minVisibleMillis: Long, minPercent: Float, listener: ViewVisibilityListener) {
        untrack(view)
        val check = object : Runnable {
            private var visibleSince = -1L

            override fun run() {
                val now = SystemClock.uptimeMillis()
                if (!DeviceUtils.isViewVisible(view, minPercent)) visibleSince = -1
                else if (visibleSince < 0) visibleSince = now
                if (visibleSince >= 0 && now - visibleSince >= minVisibleMillis) {
                    untrack(view)
                    listener.onViewShown()
                    listener.onViewTrackingFinished()
                } else {
                    DeviceUtils.runDelayed(this, CHECK_INTERVAL)
                }
            }
        }
        synchronized(checks) { checks[view] = check }
        DeviceUtils.runDelayed(check, 0)
    }

    fun untrack(view: View) {
        synchronized(checks) { checks.remove(view) }?.let { DeviceUtils.cancelRunnable(it) }
    }
}
