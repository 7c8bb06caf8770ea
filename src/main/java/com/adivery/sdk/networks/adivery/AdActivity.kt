/*
 * Shows one ad full-screen. launch stores the parsed ad in a static field and starts the activity
 * on the main thread. onCreate reads that ad, applies the orientation captured at launch, and
 * makes the window full-screen. An ad with video plays through a video controller that hands over
 * to an HTML controller for the same ad; otherwise the HTML controller runs directly. Back, pause,
 * resume and destroy events are forwarded to whichever controller is current.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.adivery.sdk.AdCallback
import com.adivery.sdk.AdController
import com.adivery.sdk.AdResponseParser
import com.adivery.sdk.DeviceUtils
import com.adivery.sdk.HtmlAdController
import com.adivery.sdk.VideoAdController

internal class AdActivity : Activity(), AdSandbox.CloseListener {

    /**
     * Current controller, replaced only through setController.
     */
    private var controller: AdController? = null

    // Hides the system bars; immersive sticky mode where available
    private fun applyFullscreen(): View {
        val uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0
        val decorView = window.decorView
        decorView.systemUiVisibility = uiVisibility
        return decorView
    }

    private fun setupSystemUiListener() {
        // Reapplies the flags whenever the system changes UI visibility, such as when bars
        // reappear after a swipe, so the ad stays full-screen.
        applyFullscreen().setOnSystemUiVisibilityChangeListener {
            applyFullscreen()
        }
    }

    override fun onBackPressed() {
        // Back is handed to the controller instead of finishing the activity here.
        controller!!.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no ad in the static field there is nothing to show, so the activity closes at once.
        if (pendingAd == null) {
            finish()
            return
        }
        val orientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        requestedOrientation = orientation

        val window = window
        if (window != null) {
            // requestFeature has to run before content is added to the window, so it comes before
            // any controller starts.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setupSystemUiListener()

        // A "video" key in the ad JSON plays the video first; its onFinished swaps in the HTML
        // controller for the same ad.
        if (pendingAd!!.getJson().has("video")) {
            setController(object : VideoAdController(this@AdActivity, pendingAd!!) {
                override fun onFinished() {
                    setController(HtmlAdController(this@AdActivity, pendingAd!!))
                }
            })
        } else {
            setController(HtmlAdController(this, pendingAd!!))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        controller?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        controller?.onPause()
    }

    override fun onResume() {
        super.onResume()
        applyFullscreen()
        controller?.onResume()
    }

    fun setController(newController: AdController) {
        // The old controller is destroyed before the new one starts, so two never run together.
        if (controller != null) {
            controller!!.onDestroy()
            this.controller = null
        }
        this.controller = newController
        if (controller != null) {
            controller!!.onStart()
        } else {
            finish()
        }
    }

    override fun close() {
        finish()
    }

    companion object {
        private var pendingAd: AdResponseParser<out AdCallback>? = null

        fun launch(context: Context, pendingAd: AdResponseParser<out AdCallback>?) {
            DeviceUtils.runOnMainThread(Runnable {
                // The ad reaches onCreate through this static field, not the intent; a later
                // launch overwrites it.
                AdActivity.pendingAd = pendingAd

                val intent = Intent(context, AdActivity::class.java)
                // Lets a context that is not an Activity start the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("orientation", DeviceUtils.getScreenOrientation(context))

                context.startActivity(intent)
            })
        }
    }
}
