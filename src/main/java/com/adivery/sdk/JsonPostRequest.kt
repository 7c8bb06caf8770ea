/*
 * Sends one JSON body by POST and turns the reply into a JSONObject or an exception. get opens the
 * connection with 5-second connect and read timeouts and writes the body as UTF-8.
 * ConnectionTracker sees the connection before the request and again after the status arrives, and
 * then the body is parsed. Only status 200 returns; every other outcome throws.
 */
package com.adivery.sdk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class JsonPostRequest(private val url: String, body: JSONObject) : Request<JSONObject> {

    /**
     * The body is serialized once here, so later changes to the passed JSONObject are not sent.
     */
    private val body = body.toString()

    override fun get(): JSONObject {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            Logger.d(String.format("Request url: %s", url))

            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                doOutput = true
                useCaches = false
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = CONNECT_TIMEOUT
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
            }
            ConnectionTracker.beforeRequest(connection)
            outputStream = connection.outputStream
            outputStream.write(this.body.toByteArray(charset("UTF-8")))
            Logger.d(String.format("Request body: %s", this.body))

            val statusCode = connection.responseCode
            Logger.d(String.format("Response status code: %s", statusCode))
            ConnectionTracker.afterResponse(connection)

            // Statuses of 400 and above carry their body on the error stream; reading inputStream
            // there would throw.
            inputStream = if (statusCode < 400) connection.inputStream else connection.errorStream
            val response = inputStream?.let { DeviceUtils.readStream(it) }

            Logger.d(String.format("Response body: %s", response))

            // A missing or non-JSON body fails parsing and surfaces as AdiveryException("Internal
            // error") through the JSONException catch.
            var json = JSONObject(response ?: "")
            var errorMessage: String? = null
            if (statusCode != 200) {
                val errorCollector = StringBuilder()
                // Entries of the errors array are joined with commas, so ["a","b"] gives "a, b".
                val errors = json.optJSONArray("errors")
                if (errors != null) {
                    for (i in 0 until errors.length()) {
                        val error = errors.optString(i)
                        if (error != null) {
                            if (errorCollector.isNotEmpty())
                                errorCollector.append(", ")
                            errorCollector.append(error)
                        }
                    }
                }
                if (errorCollector.isNotEmpty()) {
                    errorMessage = errorCollector.toString()
                } else {
                    errorMessage = "Unspecified reason"
                }
            }
            // Only 400 passes the server's messages on; any other non-200 status, even 201,
            // becomes a generic NetworkException.
            if (statusCode == 400) {
                throw AdiveryException(errorMessage)
            } else if (statusCode != 200) {
                throw NetworkException("Internal error")
            }
            return json
        } catch (e: IOException) {
            // Connection failures and timeouts arrive as IOException.
            throw NetworkException("Network error", e)
        } catch (e: JSONException) {
            throw AdiveryException("Internal error", e)
        } finally {
            DeviceUtils.closeQuietly(inputStream)
            DeviceUtils.closeQuietly(outputStream)
        }
    }

    companion object {

        private const val CONNECT_TIMEOUT = 5000
    }
}
