package ir.dorravo.core

import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.Executors

object Schedulers {
    /** One thread, so the session's resume and pause chains keep their order. */
    val cpu: Scheduler = io.reactivex.rxjava3.schedulers.Schedulers.from(Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "metrix-cpu").apply { isDaemon = true }
    })

    /** For blocking work: network and storage. */
    val backgroundScheduler: Scheduler = io.reactivex.rxjava3.schedulers.Schedulers.io()
}
