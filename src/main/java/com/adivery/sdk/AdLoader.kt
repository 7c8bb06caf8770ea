package com.adivery.sdk

class AdLoader(private val adLoaderTask: (AdLoader) -> Unit) {

    var isActive: Boolean = false
        private set
    private var callbacks: AdLoaderCallbacks? = null

    /**
     * isActive stays true after success. Only onFailure clears it.
     */
    fun onSuccess() {
        callbacks?.onSuccess()
    }

    fun onFailure(reason: String) {
        isActive = false
        callbacks?.onFailure(reason)
    }

    fun load(callbacks: AdLoaderCallbacks) {
        // The callbacks are set before the task runs, so the task can report success or failure
        // from inside load.
        this.callbacks = callbacks
        isActive = true
        adLoaderTask(this)
    }

    interface AdLoaderCallbacks {
        fun onSuccess()
        fun onFailure(reason: String)
    }

}
