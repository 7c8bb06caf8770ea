/*
 * A WorkManager background job that sends the stored events to the server. createWork takes the
 * post office from the global component and groups the stored events into batches limited by the
 * configured maximum parcel size. It maps each batch into a parcel, drops empty ones, then logs
 * and sends each parcel on the background scheduler. Any error in the pipeline makes the run
 * report retry, and finishing every send reports success.
 */
package ir.dorravo.messaging

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import ir.dorravo.core.MetrixHolder
import ir.dorravo.core.Schedulers
import ir.dorravo.events.BufferCriteria
import ir.dorravo.events.EventsBatchExtractor
import ir.dorravo.events.NonEmptyFilter
import ir.dorravo.events.ParcelLogger
import ir.dorravo.events.ParcelSender
import ir.dorravo.events.ParcelizeEvents
import ir.dorravo.events.PostOffice
import ir.dorravo.events.ReadEventsMapper
import ir.dorravo.internal.MetrixException
import ir.dorravo.utils.rx.BufferedEventsSource
import javax.inject.Inject

class EventsPosterTask(
    context: Context,
    workerParameters: WorkerParameters
) : RxWorker(context, workerParameters) {

    @Inject
    lateinit var postOffice: PostOffice

    /**
     * The component must already be set. Otherwise a MetrixException is thrown straight from
     * createWork, outside the retry fallback below.
     */
    override fun createWork(): Single<Result> {
        val metrixComponent =
            MetrixHolder.component
                ?: throw MetrixException("Error trying to retrieve Metrix instance in events poster task")
        // The field is filled from the component's provider here rather than by injection.
        postOffice = metrixComponent.postOfficeProvider.get()

        // Stored events are batched against the configured size limit before being parcelized
        val maxParcelSize = postOffice.serverConfig.config.maxParcelSize
        val events = Observable.fromIterable(postOffice.eventStore.allEvents)
        val criteria = BufferCriteria(postOffice)
        val parcels = Observable.create(BufferedEventsSource(events, maxParcelSize, criteria))
            .map(ReadEventsMapper(postOffice))
            .map(EventsBatchExtractor)
            .flatMapSingle(ParcelizeEvents(postOffice))
            .filter(NonEmptyFilter)

        // flatMapCompletable completes only after every send finishes. With no parcels at all, the
        // run still reports success.
        return parcels.observeOn(Schedulers.backgroundScheduler)
            .doOnNext(ParcelLogger(postOffice))
            .flatMapCompletable(ParcelSender(postOffice))
            .toSingleDefault(Result.success())
            .onErrorResumeNext { Single.just(Result.retry()) }
    }

    override fun getBackgroundScheduler(): Scheduler = Schedulers.backgroundScheduler
}
