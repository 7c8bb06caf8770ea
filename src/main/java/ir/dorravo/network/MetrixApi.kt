/*
 * Sends blocking HTTP requests with java.net and returns the response body as text. get and post
 * share one request path. A body switches the request to a JSON POST, and any status outside 200
 * to 299 throws IOException. The connection is closed on every exit.
 */
package ir.dorravo.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain JSON over HTTP to the analytics server. */
internal object MetrixApi {
    /** The server's base URL comes from the setting ir.dorravo.server.url (a system property). */
    fun url(path: String) = System.getProperty("ir.dorravo.server.url").orEmpty() + path

    fun get(url: String): String = request(url, null)

    fun post(url: String, body: String): String = request(url, body)

    /**
     * Blocks the calling thread for up to ten seconds to connect and up to ten seconds for each
     * read. It must therefore not run on the main thread.
     */
    private fun request(url: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // toByteArray encodes UTF-8, which matches the charset in the header.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("The server answered $code to $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
