// Stand-in for the ad server (an ad service, not rebuilt). It answers the installation with the
// networks and start params it was given (ADIVERY by default), and an ad request with the networks set
// for the placement (ADIVERY by default) where the ADIVERY entry carries an ad made for the placement
// and type asked: HTML for full-screen and banner ads, a video too for the placements in
// videoPlacements, texts and assets for native ones (only the required texts for
// bareNativePlacements). It records every hit, serves the assets, sets a cookie, refuses the
// placements in refused with their reason (400) and fails every ad request while failAds is on (with
// failAnswer: 500 by default; a test may give another status, or no body).
package server

import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.imageio.ImageIO

class AdServer : StandInServer() {
    var networks = JSONArray().put(JSONObject().put("id", "ADIVERY").put("vast_url", "$url/vast"))
    var testMode = false
    val placementNetworks = HashMap<String, JSONArray>()
    val videoPlacements = HashSet<String>()
    val bareNativePlacements = HashSet<String>()
    val refused = HashMap<String, String>()

    @Volatile
    var failAds = false
    var failAnswer = Response(500, "{}")
    private val cookie = "adivery_visitor=" + UUID.randomUUID()

    init {
        route("/installation") {
            JSONObject(it.body).getString("app_id")
            Response(200, JSONObject().put("networks", networks).put("test_mode", testMode).toString(), withCookie())
        }
        route("/ad") {
            val request = JSONObject(it.body)
            val placement = request.getString("placement_id")
            refused[placement]?.let { reason -> return@route Response(400, JSONObject().put("errors", JSONArray().put(reason)).toString()) }
            if (failAds) return@route failAnswer
            val answer = JSONArray()
            val listed = placementNetworks[placement] ?: JSONArray().put(JSONObject().put("id", "ADIVERY"))
            for (i in 0 until listed.length()) {
                val network = JSONObject(listed.getJSONObject(i).toString())
                val id = network.getString("id")
                network.put("events", events(placement, "fill", "no_fill", extra = "&network=$id"))
                if (id == "ADIVERY") ad(placement, request.getString("placement_type"), network)
                answer.put(network)
            }
            Response(200, JSONObject().put("networks", answer).put("events", events(placement, "complete")).toString(), withCookie())
        }
        route("/event") { Response(200, "{}") }
        route("/assets/") {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            val png = ByteArrayOutputStream().also { out -> ImageIO.write(image, "png", out) }.toByteArray()
            Response(200, png, mapOf("Content-Type" to "image/png"))
        }
    }

    private fun withCookie() = mapOf("Set-Cookie" to "$cookie; Path=/; Expires=" +
        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1)))

    private fun events(placement: String, vararg names: String, extra: String = "") = JSONObject().apply {
        names.forEach { put(it, "$url/event?name=$it&placement=$placement$extra") }
    }

    private fun ad(placement: String, type: String, into: JSONObject) {
        into.put("tracking", events(placement, "impression", "click"))
        into.put("click_actions", JSONArray().put(JSONObject().put("url", "https://landing.example/$placement")))
        if (type == "NATIVE") {
            val content = JSONObject().put("headline", "Ad for $placement").put("call_to_action", "Open")
            into.put("content", content)
            if (placement in bareNativePlacements) return
            content.put("description", "A native ad for $placement").put("advertiser", "Stand-in advertiser")
            into.put("assets", JSONObject().put("icon", "$url/assets/icon.png").put("image", "$url/assets/image.png"))
        } else {
            into.put("html", "<html><body><a href=\"https://landing.example/$placement\">$type ad for $placement</a>" +
                "<img src=\"$url/assets/image.png\"></body></html>")
            into.put("assets", JSONObject().put("image", "$url/assets/image.png"))
            if (placement in videoPlacements) into.put("video", "$url/assets/video.mp4")
        }
    }

    /** The hits of one event, in order. */
    fun hits(event: String) = requests("/event").filter { it.query.orEmpty().startsWith("name=$event&") }
}
