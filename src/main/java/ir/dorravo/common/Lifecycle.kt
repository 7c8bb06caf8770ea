package ir.dorravo.common

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.Relay

/** Fires true once the SDK is set up (pre-init) and once its background start has run (post-init). */
class Lifecycle {
    val preInitRelay: Relay<Boolean> = BehaviorRelay.create<Boolean>().toSerialized()
    val postInitRelay: Relay<Boolean> = BehaviorRelay.create<Boolean>().toSerialized()
}
