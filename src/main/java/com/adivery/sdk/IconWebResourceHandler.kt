/*
 * Answers web resource requests. A URL equal to the stored icon URL is served from the cached icon
 * bytes, with a content type sniffed from those bytes. Any other URL is served from AssetStore,
 * with a MIME type guessed from its extension, or gets null when no stream exists. The icon path
 * matches only after setIcon has stored a URL.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

internal class IconWebResourceHandler {
    private var iconBytes: ByteArray? = null
    private var iconUrl: String? = null

    fun responseForUri(uri: Uri): WebResourceResponse? {
        // Query and fragment are dropped, so a URL with parameters still matches the icon URL or
        // asset key.
        return responseForUrl(uri.scheme + "://" + uri.host + uri.path)
    }

    fun responseForUrl(url: String): WebResourceResponse? {
        if (url == iconUrl) {
            try {
                // Each request reads the icon from its start.
                val iconStream = ByteArrayInputStream(iconBytes!!)
                // ByteArrayInputStream supports mark/reset, so sniffing leaves the stream at its
                // start; an unrecognised header gives a null MIME type.
                val mime = URLConnection.guessContentTypeFromStream(iconStream)
                return WebResourceResponse(mime, "UTF-8", iconStream)
            } catch (e: IOException) {
                Logger.log("cannot find mime type of app icon.")
            }

        }
        val mimeType = getMimeType(url)
        val stream = AssetStore.openStream(url)
        return if (stream == null)
            null
        else WebResourceResponse(mimeType, "UTF-8", stream)

    }

    fun setIcon(url: String?, stream: InputStream?) {
        if (stream == null) {
            return
        }
        // The stream is read fully and closed; a null stream keeps any earlier icon.
        iconBytes = stream.use { it.readBytes() }
        iconUrl = url
    }

    fun getMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else null

    }
}
