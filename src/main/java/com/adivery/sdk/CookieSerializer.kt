/*
 * Converts HttpCookie objects to and from JSON strings so that cookies can be kept as text. toJson
 * writes every attribute, and when maxAge is not negative it also writes an absolute expiry time.
 * fromJson restores the attributes and recomputes the max age from that expiry. Both methods log a
 * JSONException and return null.
 */
package com.adivery.sdk

import java.net.HttpCookie
import org.json.JSONException
import org.json.JSONObject

object CookieSerializer {

    fun fromJson(data: String?): HttpCookie? {
        return try {
            val json = JSONObject(data)

            // "name" and "value" are required; getString throws when either is missing, and the
            // method then returns null.
            HttpCookie(
                json.getString("name"),
                json.getString("value")
            ).apply {
                if (json.has("comment")) comment =
                    json.getString("comment")
                if (json.has("comment_url")) commentURL =
                    json.getString("comment_url")
                if (json.has("domain")) domain =
                    json.getString("domain")
                // When both keys are present, this value is replaced on the next line by the one
                // computed from expires_at.
                if (json.has("max_age")) maxAge =
                    json.getLong("max_age")
                // A kept cookie ages from when it was kept, not from when it is read back.
                if (json.has("expires_at")) maxAge =
                    maxOf(0, (json.getLong("expires_at") - System.currentTimeMillis()) / 1000)
                if (json.has("path")) path = json.getString("path")
                if (json.has("portlist")) portlist =
                    json.getString("portlist")
                if (json.has("version")) version =
                    json.getInt("version")
                if (json.has("secure")) secure =
                    json.getBoolean("secure")
                if (json.has("discard")) discard =
                    json.getBoolean("discard")
            }
        } catch (e: JSONException) {
            Logger.log("Cookie deserialization error", e)
            null
        }
    }

    fun toJson(cookie: HttpCookie): String? {
        return try {
            val json = JSONObject()
            json.put("name", cookie.name)
            json.put("value", cookie.value)
            // JSONObject.put with a null value removes the key, so null attributes are left out
            // and fromJson's has() checks skip them.
            json.put("comment", cookie.comment)
            json.put("comment_url", cookie.commentURL)
            json.put("domain", cookie.domain)
            json.put("max_age", cookie.maxAge)
            // maxAge -1 marks a session cookie, which gets no expires_at and reads back with
            // max_age -1. maxAge 60 gives now + 60 000 ms.
            if (cookie.maxAge >= 0) json.put("expires_at", System.currentTimeMillis() + cookie.maxAge * 1000)
            json.put("path", cookie.path)
            json.put("portlist", cookie.portlist)
            json.put("version", cookie.version)
            json.put("secure", cookie.secure)
            json.put("discard", cookie.discard)

            json.toString()
        } catch (e: JSONException) {
            Logger.log("Cookie serialization error", e)
            null
        }
    }
}
