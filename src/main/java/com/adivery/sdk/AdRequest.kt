/*
 * Builds an ad request body from the placement fields and the device's screen orientation, posts
 * it, and parses the reply into network configs and event trackers. The orientation is read once,
 * when the object is made, so toJson and execute send that value. execute turns any JSONException
 * into a NetworkException. NetworkConfig changes the JSON object it is given: it takes out "id"
 * and "events" and keeps what is left as params.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class AdRequest(
    context: Context,
    val placementType: String,
    val placementId: String,
    val userId: String?,
    val count: Int
) {
    /**
     * Read once from the context here, so a later rotation does not change what toJson sends.
     */
    val screenOrientation: String = computeOrientation(context)

    fun computeOrientation(context: Context): String {
        val orientation = context.resources.configuration.orientation
        // Any value other than landscape, including undefined, is sent as "PORTRAIT".
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("placement_id", placementId)
        json.put("placement_type", placementType)
        json.put("screen_orientation", screenOrientation)
        json.put("count", count)

        // A null or empty id leaves the key out entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(userId)) {
            json.put("user_id", userId)
        }

        return json
    }

    fun execute(): AdResponse {
        return try {
            JsonPostRequest(AdRequestUrls.getAdRequestUrl(), toJson())
                .get()
                .let(::AdResponse)
        } catch (e: JSONException) {
            // This also catches a reply that has no "networks" array, since AdResponse's init
            // throws JSONException for that.
            throw NetworkException("Internal error", e)
        }
    }

    class AdResponse(data: JSONObject) {
        val networks: Array<NetworkConfig>
        val events: AdEvents

        init {
            val networksJson = data.getJSONArray("networks")
            networks = Array(networksJson.length()) { index ->
                NetworkConfig(networksJson.getJSONObject(index))
            }
            // optJSONObject gives null when "events" is missing, so AdEvents can receive null here
            // and in NetworkConfig.
            val eventsJson = data.optJSONObject("events")
            events = AdEvents(eventsJson)
        }
    }

    class NetworkConfig(network: JSONObject) {
        val networkId: String
        val events: AdEvents
        val params: JSONObject

        init {
            networkId = network.getString("id")
            // Removing keys changes the caller's object: {"id":"x","ad_unit_id":"u"} gives
            // networkId "x" and params {"ad_unit_id":"u"}.
            network.remove("id")

            events = AdEvents(network.optJSONObject("events"))
            network.remove("events")

            params = network
        }
    }
}
