package com.adivery.sdk

class AdLoader(private val adLoaderTask: (AdLoader) -> Unit) {

    var active: Boolean = false
        private set
    val isActive get() = active
    private var callbacks: AdLoaderCallbacks? = null

    /**
     * active stays true after success. Only onFailure clears it.
     */
    fun onSuccess() {
        callbacks?.onSuccess()
    }

    fun onFailure(reason: String) {
        active = false
        callbacks?.onFailure(reason)
    }

    fun load(callbacks: AdLoaderCallbacks) = start(callbacks)

    fun start(callbacks: AdLoaderCallbacks) {
        // The callbacks are set before the task runs, so the task can report success or failure
        // from inside start.
        this.callbacks = callbacks
        active = true
        adLoaderTask(this)
    }

    interface AdLoaderCallbacks {
        fun onSuccess()
        fun onFailure(reason: String)
    }

}
