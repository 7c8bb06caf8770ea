/*
 * Places a full-screen ad's content in the host activity and turns that activity's lifecycle into
 * the ad's callbacks. Both subclasses call reportShown from onStart and report the close from
 * onDestroy. The parser's shown flag makes the impression count once per ad, and its completed
 * flag carries whether the ad was seen through. VideoAdController leaves the end of playback to
 * subclasses through onFinished, and it keeps a 250 ms timer that moves the progress bar.
 */
package com.adivery.sdk

import android.app.Activity
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.AdSandbox
import com.adivery.sdk.networks.adivery.VideoProgress

/** Runs one stage of a full-screen ad in AdActivity; leaving the activity closes the ad. */
internal abstract class AdController(protected val activity: Activity, protected val parser: AdResponseParser<out AdCallback>) {
    /**
     * Read from the parser on each use.
     */
    protected val callback get() = parser.callback()

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onDestroy() {}

    /**
     * Finishing the activity leads to onDestroy, where the subclasses report the close.
     */
    open fun onBackPressed() = activity.finish()

    /** The ad's first stage on screen is its impression. */
    protected fun reportShown() {
        // The flag lives on the parser rather than the controller, so another controller for the
        // same ad does not track a second impression.
        if (parser.shown) return
        parser.shown = true
        parser.tracker().track("impression")
        callback.onAdShown()
    }
}

/** The ad's HTML; the close reports whether the ad was completed. */
internal class HtmlAdController(activity: Activity, parser: AdResponseParser<out AdCallback>) : AdController(activity, parser) {
    private var sandbox: AdSandbox? = null

    override fun onStart() {
        val sandbox = AdSandbox(activity, parser)
        // Set only when the activity implements CloseListener; otherwise it stays null.
        sandbox.closeListener = activity as? AdSandbox.CloseListener
        this.sandbox = sandbox
        activity.setContentView(sandbox)
        // HTML with no video counts as completed as soon as it starts, so its close reports true.
        if (!parser.getJson().has("video")) parser.completed = true
        reportShown()
    }

    override fun onDestroy() {
        sandbox?.destroy()
        // The completed flag is passed as the close's rewarded value.
        callback.onAdClosed(parser.completed)
    }
}

/** The ad's video with its progress bar; its end completes the ad, and leaving before closes it unrewarded. */
internal abstract class VideoAdController(activity: Activity, parser: AdResponseParser<out AdCallback>) : AdController(activity, parser) {
    abstract fun onFinished()

    /**
     * Tells an end by completion or error (handled in onFinished) apart from leaving early
     * (handled in onDestroy).
     */
    private var finished = false
    private val video = VideoView(activity)
    private val progress = VideoProgress(activity)
    private val tick = object : Runnable {
        override fun run() {
            // Percent played, for example 15000 of 60000 ms gives 25. The duration check avoids
            // dividing by zero before the video reports its length.
            if (video.duration > 0) progress.progress = 100f * video.currentPosition / video.duration
            // Reschedules itself every 250 ms until it is cancelled.
            DeviceUtils.runDelayed(this, 250)
        }
    }

    override fun onStart() {
        video.setVideoURI(Uri.parse(parser.getJson().getString("video")))
        video.setOnCompletionListener {
            parser.completed = true
            finish()
        }
        // A playback error also finishes the ad but leaves completed unset. Returning true marks
        // the error as handled.
        video.setOnErrorListener { _, _, _ ->
            finish()
            true
        }
        val layout = FrameLayout(activity)
        layout.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // A bar 4 dp high along the bottom edge.
        layout.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, DeviceUtils.dpToPx(4f, activity).toInt(), Gravity.BOTTOM))
        activity.setContentView(layout)
        video.start()
        // The first tick runs right away; it then repeats on its own.
        tick.run()
        reportShown()
    }

    override fun onPause() = video.pause()

    override fun onResume() = video.start()

    override fun onDestroy() {
        DeviceUtils.cancelRunnable(tick)
        video.stopPlayback()
        // Only an ad left before its end closes here, always unrewarded.
        if (!finished) callback.onAdClosed(false)
    }

    private fun finish() {
        finished = true
        // Stops the progress updates before the subclass takes over.
        DeviceUtils.cancelRunnable(tick)
        onFinished()
    }
}
