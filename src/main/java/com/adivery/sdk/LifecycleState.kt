/*
 * Names the lifecycle stages a component can pass through, creation to destruction.
 */
package com.adivery.sdk

internal enum class LifecycleState {
    CREATE,
    RESUME,
    PAUSE,
    DESTROY
}
