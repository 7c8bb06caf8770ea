package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * createLoader builds an AdLoader that runs later, and load does the actual load, as
 * BannerLoaderFactory shows.
 */
abstract class AdLoaderFactory<Callback : BaseAdCallback> {
    abstract fun createLoader(context: Context, params: JSONObject, callback: Callback): AdLoader

    abstract fun load(context: Context, params: JSONObject, callback: Callback)
}
