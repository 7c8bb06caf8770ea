/*
 * A WebView that runs the ad's HTML with JavaScript on, loaded from the parser's JSON with no base
 * URL. Every navigation is turned into a click: the click is tracked, the ad's click action runs,
 * then the callback hears it. The page's script reaches the sandbox only through the "adivery"
 * bridge.
 */
package com.adivery.sdk.networks.adivery

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.adivery.sdk.AdResponseParser
import com.adivery.sdk.IconWebResourceHandler
import com.adivery.sdk.onUiThread

/**
 * Shows an ad's HTML. Its files come from the fetched assets; a link it opens is the ad's click,
 * which opens the ad's landing; its script closes a full-screen ad with adivery.close().
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AdSandbox(context: Context, private val parser: AdResponseParser<*>) : WebView(context) {
    interface CloseListener {
        fun close()
    }

    /**
     * Set by the full-screen host; while it is null, a close from the script does nothing.
     */
    var closeListener: CloseListener? = null
    private val files = IconWebResourceHandler()

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            // When the handler gives null, the WebView fetches the resource itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                files.responseForUri(request.url)

            // Returning true cancels the navigation, so the landing never opens inside the
            // sandbox, and any URL counts as a click.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                onClick()
                return true
            }
        }
        addJavascriptInterface(Script(), "adivery")
        loadDataWithBaseURL(null, parser.getJson().optString("html"), "text/html", "UTF-8", null)
    }

    /**
     * Tracking comes first, so the click is reported even if the action fails to open anything.
     */
    fun onClick() {
        parser.tracker().track("click")
        parser.clickAction().execute(context)
        parser.callback().onAdClicked()
    }

    private inner class Script {
        /**
         * JavascriptInterface methods run on a WebView background thread, so the close is posted
         * to the main thread.
         */
        @JavascriptInterface
        fun close() = onUiThread { closeListener?.close() }
    }
}
