package com.adivery.sdk

class AdLoaderTask(private val adLoaderTask: (AdLoaderTask) -> Unit) {

    var active: Boolean = false
        private set
    private var callbacks: Callbacks? = null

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

    fun start(callbacks: Callbacks) {
        // The callbacks are set before the task runs, so the task can report success or failure
        // from inside start.
        this.callbacks = callbacks
        active = true
        adLoaderTask(this)
    }

    interface Callbacks {
        fun onSuccess()
        fun onFailure(reason: String)
    }

}
