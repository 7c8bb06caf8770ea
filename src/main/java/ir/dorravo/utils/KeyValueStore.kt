/*
 * Keeps values in private SharedPreferences files named "metrix_" followed by the store name.
 */
package ir.dorravo.utils

import android.content.Context

/** Values kept across launches, grouped in named stores (one SharedPreferences file each). */
class KeyValueStore(private val context: Context) {
    private fun prefs(store: String) = context.getSharedPreferences("metrix_$store", Context.MODE_PRIVATE)

    /**
     * Reads the file's whole map to fetch one key, and returns null when the key is absent.
     */
    fun get(store: String, key: String): Any? = prefs(store).all[key]

    /**
     * A null value removes the key. Values other than String, Long, Int and Boolean, for example a
     * Double, throw. apply writes to disk in the background.
     */
    fun put(store: String, key: String, value: Any?) {
        val editor = prefs(store).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported value for $key: $value")
        }
        editor.apply()
    }

    fun all(store: String): Map<String, *> = prefs(store).all
}
