/*
 * Implements java.net.CookieStore by keeping cookies in memory, grouped by a normalized URI, and
 * mirroring each one into a private SharedPreferences file so they survive restarts. Each
 * preference key is "<uri>|<cookie name>" and each value is the JSON produced by CookieSerializer.
 * loadCookies rebuilds the map from those entries when the store is constructed. add and remove
 * normalize the URI from the cookie's domain and path before they touch the map and the
 * preferences. Lookups match stored URIs by host suffix and path prefix, and they purge expired
 * cookies as they find them.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import java.util.IdentityHashMap

class PersistentCookieStore(context: Context) : CookieStore {
    private var cookieMap: MutableMap<URI, MutableSet<HttpCookie>>
    private var prefs: SharedPreferences

    companion object {

        private val tag = PersistentCookieStore::class.java.simpleName

        private fun normalizeCookieUri(uri: URI, cookie: HttpCookie): URI {
            var normalizedURI = uri
            val domain = cookie.domain
            if (domain != null) {
                var host = domain
                if (domain[0] == '.') {
                    host = domain.substring(1)
                }
                try {
                    normalizedURI = URI(uri.scheme ?: "http", host, cookie.path ?: "/", null)
                } catch (e: URISyntaxException) {
                    Log.w(tag, e)
                }

            }
            return normalizedURI
        }

    }
    init {
        this.prefs = context.getSharedPreferences("AdiveryCookieStore", Context.MODE_PRIVATE)
        this.cookieMap = HashMap<URI, MutableSet<HttpCookie>>()
        loadCookies()
    }







    /**
     * Clears the map before reading, so calling it again replaces the in-memory state rather than
     * merging into it.
     */
    fun loadCookies() {
        this.cookieMap.clear()
        val cookieJSONMap = this.prefs.all
        for ((mapKey, value) in cookieJSONMap) {
            // Keys are stored as "<uri>|<cookie name>"
            val parts = mapKey.toString().split("\\|".toRegex(), 2).toTypedArray()
            try {
                // Only the URI part of the key is used. The cookie itself, name included, comes
                // from the JSON value.
                val uri = URI(parts[0])
                val cookie = CookieSerializer.fromJson(value as String)
                if (cookie != null) {
                    var uriCookies: MutableSet<HttpCookie>? = this.cookieMap[uri]
                    if (uriCookies == null) {
                        uriCookies = HashSet<HttpCookie>()
                        this.cookieMap[uri] = uriCookies
                    }
                    uriCookies.add(cookie)
                } else {
                    // One unparseable entry wipes the whole store, both the map and the
                    // preferences, and loading stops.
                    Logger.error("Resetting cookie store")
                    this.removeAll()
                    return
                }
            } catch (e: URISyntaxException) {
                // A key with a malformed URI is skipped, and the remaining entries still load.
                Log.w(tag, e)
            }

        }
    }




    /**
     * Clears only the persisted entries. The in-memory map is left as it is.
     */
    fun clearPrefs() {
        this.prefs.edit().clear().apply()
    }


    @Synchronized
    override fun add(cookieUri: URI, cookie: HttpCookie) {
        val uri = normalizeCookieUri(cookieUri, cookie)
        var cookies: MutableSet<HttpCookie>? = this.cookieMap[uri]
        if (cookies == null) {
            cookies = HashSet<HttpCookie>()
            this.cookieMap[uri] = cookies
        }
        // HttpCookie equality compares name, domain and path, so removing before adding replaces
        // an older equal cookie with the new value and expiry. A HashSet.add alone would keep the
        // old one.
        cookies.remove(cookie)
        cookies.add(cookie)
        saveCookie(uri, cookie)
    }

    @Synchronized
    override fun get(uri: URI): List<HttpCookie> {
        return getCookiesForUri(uri)
    }

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        // A parent domain's cookies match every subdomain's key; each is listed once.
        val cookies = Collections.newSetFromMap(IdentityHashMap<HttpCookie, Boolean>())
        for (uri in this.cookieMap.keys) {
            cookies.addAll(this.getCookiesForUri(uri))
        }
        return ArrayList(cookies)
    }

    @Synchronized
    override fun getURIs(): List<URI> {
        // Returns a copy of the normalized keys, so changing the result does not affect the store.
        return ArrayList(this.cookieMap.keys)
    }

    @Synchronized
    override fun remove(cookieUri: URI, cookie: HttpCookie): Boolean {
        // Must normalize exactly as add does to find the same key. If nothing matches, it returns
        // false and leaves the preferences untouched.
        val uri = normalizeCookieUri(cookieUri, cookie)
        var removed = false
        val cookies = this.cookieMap[uri]
        if (cookies != null) {
            removed = cookies.remove(cookie)
        }
        if (removed) {
            removeCookie(uri, cookie)
        }
        return removed
    }

    @Synchronized
    override fun removeAll(): Boolean {
        this.cookieMap.clear()
        clearPrefs()
        return true
    }

    private fun getCookiesForUri(uri: URI): List<HttpCookie> {
        val cookiesForUri = ArrayList<HttpCookie>()
        for (storeUri in this.cookieMap.keys) {
            if (this.domainMatches(storeUri.host, uri.host) && this.pathMatches(storeUri.path, uri.path)) {
                // The key comes from the map's own key set, so a set is present for it.
                val storeCookies = this.cookieMap[storeUri]!!
                cookiesForUri.addAll(storeCookies)
            }
        }
        if (cookiesForUri.isEmpty())
            return cookiesForUri
        // Drop expired cookies from the result and from the persisted store
        val expiredCookies = ArrayList<HttpCookie>()
        val iterator = cookiesForUri.iterator()
        while (iterator.hasNext()) {
            val cookie = iterator.next()
            if (cookie.hasExpired()) {
                expiredCookies.add(cookie)
                iterator.remove()
            }
        }
        if (!expiredCookies.isEmpty()) {
            for ((storeUri, storeCookies) in this.cookieMap) {
                // Compares by identity, so only the exact expired objects are dropped, never equal
                // cookies stored under other keys.
                val expired = storeCookies.filter { cookie -> expiredCookies.any { it === cookie } }
                // Preference keys are removed only when the set actually changed.
                if (storeCookies.removeAll(expired)) removeCookies(storeUri, expired)
            }
        }
        return cookiesForUri
    }

    private fun domainMatches(value: String, domain: String): Boolean {
        // "ads.example.com" matches the value "example.com", but "badexample.com" does not,
        // because a leading dot is required.
        return domain == value || domain.endsWith(".$value")
    }

    private fun pathMatches(value: String, comparison: String): Boolean {
        // For the value "/a", the path "/a/b" matches through the third test, while "/ab" fails
        // because the character after the prefix is 'b'. The value "/a/" matches "/a/b" through
        // the second test.
        return comparison == value || comparison.startsWith(value) && value[value.length - 1] == '/' || comparison.startsWith(value) && comparison.substring(value.length)[0] == '/'
    }

    /**
     * Batches all removals into a single apply.
     */
    private fun removeCookies(uri: URI, cookies: List<HttpCookie>) {
        val editor = this.prefs.edit()
        for (cookie in cookies) {
            editor.remove(uri.toString() + "|" + cookie.name)
        }
        editor.apply()
    }

    private fun saveCookie(uri: URI, cookie: HttpCookie) {
        val editor = this.prefs.edit()
        val key = uri.toString() + "|" + cookie.name
        val value = CookieSerializer.toJson(cookie)
        // If serialization yields null, nothing is persisted, but the cookie stays in memory until
        // the next load.
        if (value == null) {
            return
        }
        editor.putString(key, value)
        editor.apply()
    }

    private fun removeCookie(uri: URI, cookie: HttpCookie) {
        val editor = this.prefs.edit()
        editor.remove(uri.toString() + "|" + cookie.name)
        editor.apply()
    }
}
