package ir.dorravo

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.Relay
import ir.dorravo.utils.KeyValueStore
import java.util.concurrent.ConcurrentHashMap

/** The attributes the app set for its user; each parcel carries them. */
class UserConfiguration {
    val userAttributes: MutableMap<String, String> = ConcurrentHashMap()
}

/** True once the user has an id; it keeps its last value for late subscribers. */
class UserIdHolder {
    val userIdRelay: Relay<Boolean> = BehaviorRelay.create<Boolean>().toSerialized()
}

/** Where an earlier SDK version kept the user id. */
class LegacyStorage(val keyValueStore: KeyValueStore)

/** The user id the events server gave this install. */
class UserApi internal constructor(private val store: KeyValueStore, val userIdHolder: UserIdHolder) {
    val legacyStorage = LegacyStorage(store)

    fun getUserId(): String = store.get("user", "user_id") as String? ?: ""

    fun setUserId(userId: String) = store.put("user", "user_id", userId)

    /** Keeps an id the server sent; a new one fires the relay. */
    internal fun onUserId(userId: String) {
        if (userId.isEmpty() || userId == getUserId()) return
        setUserId(userId)
        userIdHolder.userIdRelay.accept(true)
    }
}
