package com.adivery.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

/**
 * One ADIVERY ad as the ad server sends it: "html" (and "video") for full-screen and banner ads,
 * "content" and "assets" for native ones, "tracking" URLs for its events, "click_actions" for its
 * landing and "children" for more ads of the same kind.
 */
class AdResponseParser<T : BaseAdCallback> private constructor(
    private val json: JSONObject,
    private val callback: T,
    val config: AdConfig
) {
    /** Set once the ad has been seen to its end (a video ad), or once shown when it has no video. */
    @Volatile
    var completed = false

    @Volatile
    var shown = false

    fun getJson() = json

    fun content(): JSONObject = json.getJSONObject("content")

    fun assets(): JSONObject = json.optJSONObject("assets") ?: JSONObject()

    fun children(): List<AdResponseParser<T>>? = json.optJSONArray("children")?.let { children ->
        (0 until children.length()).map { AdResponseParser(children.getJSONObject(it), callback, config) }
    }

    fun callback() = callback

    fun tracker() = AdEvents(json.optJSONObject("tracking"))

    fun clickAction() = ClickAction(json.optJSONArray("click_actions") ?: JSONArray())

    class ClickAction(private val actions: JSONArray) {
        fun execute(context: Context) = DeviceUtils.openLandingUrl(context, actions.toString())
    }

    companion object {
        /**
         * Hands the parsed ad on, off the main thread, once its assets are fetched; a bad ad, or
         * an asset that can't be fetched, fails the load instead.
         */
        fun <T : BaseAdCallback> parse(params: JSONObject, callback: T, config: AdConfig, onParsed: (AdResponseParser<T>?) -> Unit) {
            CompletableFuture.runAsync {
                val parser = try {
                    val parser = AdResponseParser(params, callback, config)
                    (listOf(parser) + parser.children().orEmpty()).forEach { ad ->
                        ad.assets().let { assets -> assets.keys().forEach { AssetStore.fetch(assets.getString(it)) } }
                    }
                    parser
                } catch (e: Exception) {
                    Logger.e("Failed to parse the ad", e)
                    callback.onAdLoadFailed("Internal error.")
                    return@runAsync
                }
                onParsed(parser)
            }.exceptionally {
                Logger.e("Failed to hand on the ad", it)
                null
            }
        }
    }
}
