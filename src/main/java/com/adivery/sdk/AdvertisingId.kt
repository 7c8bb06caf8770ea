/*
 * Fetches the device advertising identifier and its limit-ad-tracking flag by binding to an
 * advertising identifier service and calling it over raw Binder transactions, then caches both
 * values on one lazily created instance. fetchAdvertisingInfo binds using an
 * AdvertisingServiceConnection and blocks in takeBinder until onServiceConnected hands over the
 * IBinder through a queue. It then wraps the binder with AdvertisingIdStub.asInterface, makes two
 * calls and unbinds. getId only reads the cached value, so it returns null until a fetch has
 * succeeded. Because the fetch blocks, it must not run on the thread that delivers service
 * callbacks (the main thread), or it would wait forever.
 */
package com.adivery.sdk

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

@TargetApi(9)
class AdvertisingId{
    companion object {
        private var instance: AdvertisingId? = null
        /**
         * Synchronized so that concurrent first calls cannot create two instances.
         */
        @Synchronized
        fun getOrCreateInstance(): AdvertisingId{
            if(instance == null){
                instance = AdvertisingId()
            }
            return instance!!
        }
        /**
         * Returns only the cached value and never starts a fetch.
         */
        fun getId(): String? {
            return getOrCreateInstance().advertisingId
        }
        /**
         * Blocks the calling thread until the service connects and both remote calls return.
         */
        fun fetchAdvertisingInfo(context: Context) {
            getOrCreateInstance().fetchAdvertisingInfo(context)
        }
    }
    /**
     * Set only by a successful fetch. It stays null if binding or the remote call fails.
     */
    var advertisingId : String? = null
    var limitAdTracking: Boolean = false






    /**
     * Bridges the asynchronous connection callback to the blocking fetch. It is inner, so each one
     * belongs to the instance that created it.
     */
    inner class AdvertisingServiceConnection : ServiceConnection {

        var bound = false
        /**
         * Carries the binder from the callback thread to the thread waiting in takeBinder.
         */
        val binderQueue: BlockingQueue<IBinder> = LinkedBlockingQueue<IBinder>()

        // Blocks until the service has been connected; may only be called once.
        @Throws(InterruptedException::class)
        fun takeBinder(): IBinder {
            check(!bound)
            bound = true
            return binderQueue.take()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                binderQueue.put(service)
            } catch (e: InterruptedException) {
                Logger.error("Couldn't put service to binder que")
            }

        }

        /**
         * Nothing happens on disconnect, because the binder is used only once, inside
         * fetchAdvertisingInfo.
         */
        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * The declaration order of the two calls matches the transaction codes the proxy sends: getId
     * is the first code and isLimitAdTrackingEnabled the next.
     */
    interface AdvertisingIdService : IInterface {
        @Throws(RemoteException::class)
        fun getId(): String?

        @Throws(RemoteException::class)
        fun isLimitAdTrackingEnabled(limitAdTracking: Boolean): Boolean
    }

    abstract class AdvertisingIdStub : Binder(), AdvertisingIdService {
        companion object {


            /**
             * Returns the in-process implementation when the binder lives in this process and
             * implements the interface. Otherwise it returns a proxy that marshals each call
             * through transact. A null binder gives null.
             */
            fun asInterface(binder: IBinder?): AdvertisingIdService? {
                if (binder == null) {
                    return null
                }
                val local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                return if (local != null && local is AdvertisingIdService) {
                    local
                } else AdvertisingIdProxy(binder)

            }
        }
        class AdvertisingIdProxy(val binder: IBinder) : AdvertisingIdService {

            override fun asBinder(): IBinder {
                return binder
            }

            @Throws(RemoteException::class)
            override fun getId(): String? {
                // Parcels come from a pool and are recycled in the finally block, even when
                // transact throws.
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    // The interface token must match the descriptor the remote side checks, or the
                    // call is rejected.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                    // Rethrows any exception the remote side reported before the result is read.
                    reply.readException()
                    return reply.readString()
                } finally {
                    reply.recycle()
                    data.recycle()
                }

            }

            @Throws(RemoteException::class)
            override fun isLimitAdTrackingEnabled(limitAdTracking: Boolean): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // The boolean travels as an int: 1 for true, 0 for false.
                    data.writeInt(if (limitAdTracking) 1 else 0)
                    // FIRST_CALL_TRANSACTION + 1 selects the second remote method.
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0)
                    reply.readException()
                    return reply.readInt() != 0
                } finally {
                    reply.recycle()
                    data.recycle()
                }

            }
        }
    }

    private fun fetchAdvertisingInfo(context: Context) {
        val connection = AdvertisingServiceConnection()
        // The action plus the explicit package limit the bind to that one advertising identifier
        // service.
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.`package` = "com.google.android.gms"
        var connected = false
        Logger.debug("Getting GID")
        try {

            // BIND_AUTO_CREATE starts the service if it is not running.
            connected = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (ex: Exception) {
            // A failed bind leaves connected false, so both fields keep their previous values.
            Logger.error("Couldn't bind to advertising identifier service intent", ex)
        }

        if (connected) {
            try {
                try {
                    // Waits here until onServiceConnected puts the binder in the queue.
                    val service = AdvertisingIdStub.asInterface(connection.takeBinder())
                    // If asInterface returned null, service!! throws, and the catch below only
                    // logs it.
                    this.advertisingId = service!!.getId()
                    this.limitAdTracking = service.isLimitAdTrackingEnabled(true)
                } catch (ex: Exception) {
                    Logger.error("Couldn't get advertising info", ex)
                }

            } finally {
                // Runs only when bindService returned true, because unbinding a connection that
                // was never bound throws IllegalArgumentException.
                context.unbindService(connection)
            }
        }
    }
}
