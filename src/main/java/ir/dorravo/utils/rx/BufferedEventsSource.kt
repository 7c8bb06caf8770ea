package ir.dorravo.utils.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import ir.dorravo.events.BufferCriteria
import ir.dorravo.events.ParcelEvent

/**
 * Cuts the events into batches of at most [maxSize] bytes by [criteria]; an event larger than that
 * goes alone. [buffer] and [size] hold the batch being filled.
 */
class BufferedEventsSource(
    private val events: Observable<ParcelEvent>,
    private val maxSize: Long,
    private val criteria: BufferCriteria
) : ObservableOnSubscribe<List<ParcelEvent>> {
    private var buffer: MutableList<ParcelEvent> = ArrayList()
    private var size = 0

    override fun subscribe(emitter: ObservableEmitter<List<ParcelEvent>>) {
        events.subscribe({ event ->
            val eventSize = criteria.sizeOf(event)
            if (buffer.isNotEmpty() && size + eventSize > maxSize) flush(emitter)
            buffer.add(event)
            size += eventSize
        }, emitter::onError, {
            if (buffer.isNotEmpty()) flush(emitter)
            emitter.onComplete()
        })
    }

    private fun flush(emitter: ObservableEmitter<List<ParcelEvent>>) {
        emitter.onNext(buffer)
        buffer = ArrayList()
        size = 0
    }
}
