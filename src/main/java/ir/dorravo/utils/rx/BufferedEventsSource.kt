package ir.dorravo.utils.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import ir.dorravo.events.BufferCriteria
import ir.dorravo.events.ParcelEvent
import kotlin.jvm.internal.Ref

/**
 * Cuts the events into batches of at most [maxSize] bytes by [criteria]; an event larger than that
 * goes alone. [size] and [buffer] hold the batch being filled.
 */
class BufferedEventsSource(
    private val events: Observable<ParcelEvent>,
    private val size: Ref.IntRef,
    private val maxSize: Long,
    private val buffer: Ref.ObjectRef<MutableList<ParcelEvent>>,
    private val criteria: BufferCriteria
) : ObservableOnSubscribe<List<ParcelEvent>> {
    override fun subscribe(emitter: ObservableEmitter<List<ParcelEvent>>) {
        events.subscribe({ event ->
            val eventSize = criteria.sizeOf(event)
            if (buffer.element.isNotEmpty() && size.element + eventSize > maxSize) flush(emitter)
            buffer.element.add(event)
            size.element += eventSize
        }, emitter::onError, {
            if (buffer.element.isNotEmpty()) flush(emitter)
            emitter.onComplete()
        })
    }

    private fun flush(emitter: ObservableEmitter<List<ParcelEvent>>) {
        emitter.onNext(buffer.element)
        buffer.element = ArrayList()
        size.element = 0
    }
}
