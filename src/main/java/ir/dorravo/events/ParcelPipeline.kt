package ir.dorravo.events

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import ir.dorravo.messaging.Parcel
import ir.dorravo.messaging.stamp.UserAttributesStamp
import ir.dorravo.network.MetrixApi
import ir.dorravo.network.ResponseModel
import ir.dorravo.utils.IdGenerator
import ir.dorravo.utils.log.Logger

// The steps EventsPosterTask chains to post the stored events, one parcel per batch.

/** An event's size is the length of its JSON in bytes; batches stay under maxParcelSize. */
class BufferCriteria(private val postOffice: PostOffice) {
    fun sizeOf(event: ParcelEvent) = postOffice.moshi.adapter(ParcelEvent::class.java).toJson(event).toByteArray().size
}

/** Keeps only the events still stored: a run before this one may have posted some. */
class ReadEventsMapper(private val postOffice: PostOffice) : Function<List<ParcelEvent>, List<ParcelEvent>> {
    override fun apply(events: List<ParcelEvent>) = events.filter { postOffice.eventStore.contains(it) }
}

/** One event once per batch. */
object EventsBatchExtractor : Function<List<ParcelEvent>, List<ParcelEvent>> {
    override fun apply(events: List<ParcelEvent>) = events.distinctBy { it.id }
}

/** A batch becomes a parcel with its stamps: the user attributes. */
class ParcelizeEvents(private val postOffice: PostOffice) : Function<List<ParcelEvent>, SingleSource<out Parcel>> {
    override fun apply(events: List<ParcelEvent>): SingleSource<out Parcel> = Single.fromCallable {
        val stamps = listOf(UserAttributesStamp(postOffice.userConfiguration.userAttributes.toMap()))
        ParcelWithStamps(Parcel(IdGenerator.generateId(12), events), stamps)
    }
}

object NonEmptyFilter : Predicate<Parcel> {
    override fun test(parcel: Parcel) = parcel.events.isNotEmpty()
}

class ParcelLogger(private val postOffice: PostOffice) : Consumer<Parcel> {
    override fun accept(parcel: Parcel) {
        Logger.debug("Event", "Posting a parcel", "Parcel Id" to parcel.parcelId, "Events" to parcel.events.size,
            "Pending" to postOffice.eventStore.size())
    }
}

/** Posts the parcel; the server's answer names the user, and the posted events leave the store. */
class ParcelSender(private val postOffice: PostOffice) : Function<Parcel, CompletableSource> {
    override fun apply(parcel: Parcel): CompletableSource = Completable.fromAction {
        val body = Parcel.Adapter(postOffice.moshi).toJson(parcel)
        val answer = MetrixApi.post(MetrixApi.url("/events"), body)
        val response = postOffice.moshi.adapter(ResponseModel::class.java).fromJson(answer)!!
        postOffice.userApi.onUserId(response.userId)
        postOffice.eventStore.remove(parcel.events)
    }
}
