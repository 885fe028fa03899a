/*
 * Gets the advertising ID and the limit-ad-tracking flag, keeping the result in cachedAdInfo.
 * getAdvertisingId first tries the client library through reflection. If there is still no ID, it
 * queues a background fetch and returns whatever is cached, possibly null, so a later call can see
 * the background result. The background fetch binds straight to the advertising ID service, waits
 * for its binder through AdServiceConnection, runs two binder transactions and stores the AdInfo.
 * The callback runs whether or not the fetch succeeded.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logI
import ai.solsavia.common.log.logW
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object GaidHelper {

    private val tag = GaidHelper::class.java.simpleName

    val fetcher = Fetcher

    /**
     * Shared between callers and the executor thread. A cached AdInfo whose id is empty still
     * blocks fetch, because fetch checks only for a non-null object.
     */
    var cachedAdInfo: AdInfo? = null

    object Fetcher {

        /**
         * Returns the cached advertising ID, loading it by reflection when it is missing and
         * scheduling a background fetch if it is still unavailable.
         *
         * @param context The application context.
         * @return The advertising ID string, or `null` if unavailable.
         *
         * @see AdInfo
         */
        fun getAdvertisingId(context: Context): String? {
            // The safe call treats "nothing cached" and "cached with a null or empty id" the same
            // way, so reflection is retried in both cases.
            if (cachedAdInfo?.id.isNullOrEmpty()) {
                cachedAdInfo = fetchViaReflection(context)
            }
            if (cachedAdInfo?.id.isNullOrEmpty()) {
                // Handed to the executor because fetch refuses to bind on the main thread.
                TaskExecutor.executor.execute { fetchInBackground(context) }
            }
            return cachedAdInfo?.id
        }

        /**
         * Passes an empty callback, so the only effect is whatever fetch stores in cachedAdInfo.
         */
        fun fetchInBackground(context: Context) {
            fetch(context) {

            }
        }

        fun fetch(context: Context, cll: () -> Unit) {
            if (cachedAdInfo != null) return cll.invoke()

            var info: AdInfo? = null
            // On the main thread no binding is attempted, info stays null, and the callback still
            // runs below.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                logI("$tag getAdvertisingIdInfo Cannot be called from the main thread")
            } else {
                val connection = AdServiceConnection()
                try {
                    val intent = Intent("com.google.android.gms.ads.identifier.service.START")
                    intent.setPackage("com.google.android.gms")
                    // If bindService returns false, info stays null and the method carries on to
                    // the unbind and the callback.
                    if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        // Blocks this worker thread for at most 3000 ms while waiting for
                        // onServiceConnected to deliver the binder.
                        val binder = connection.awaitBinder()

                        // Read advertising id
                        val advertisingId: String? = run {
                            var data: Parcel? = null
                            var reply: Parcel? = null
                            try {
                                data = Parcel.obtain()
                                reply = Parcel.obtain()
                                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                                binder.transact(1, data, reply, 0)
                                // Rethrows any remote exception written into the reply. That
                                // exception is caught by the outer catch and leaves info null.
                                reply.readException()
                                reply.readString()
                            } finally {
                                // Recycled in finally so both parcels go back to the pool even if
                                // transact throws. The null checks cover a failure inside
                                // Parcel.obtain.
                                reply?.recycle()
                                data?.recycle()
                            }
                        }

                        // Read limit ad tracking
                        val isLimitAdTrackingEnabled: Boolean = run {
                            var data: Parcel? = null
                            var reply: Parcel? = null
                            try {
                                data = Parcel.obtain()
                                reply = Parcel.obtain()
                                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                                data.writeInt(1)
                                binder.transact(2, data, reply, 0)
                                reply.readException()
                                // Any nonzero int in the reply is taken as true.
                                reply.readInt() != 0
                            } finally {
                                reply?.recycle()
                                data?.recycle()
                            }
                        }

                        info = AdInfo(advertisingId, isLimitAdTrackingEnabled)
                    }
                } catch (e: Exception) {
                    logW("$tag get GAID error: ${e.message}")
                } finally {
                    context.unbindService(connection)
                }
            }
            // Stored even when null, so a failed attempt lets the next call try again.
            cachedAdInfo = info
            cll.invoke()
        }


        @Suppress("DEPRECATION")
        fun fetchViaReflection(context: Context): AdInfo? {
            // A missing library class, a reflection error, or a null id (which fails the !! check)
            // is logged through ErrorLogger, and null is returned.
            return runCatching {
                val advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                val getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                // getAdvertisingIdInfo is static, so the class object passed as the receiver is
                // ignored.
                val advertisingInfo = getAdvertisingIdInfoMethod.invoke(advertisingIdClientClass, context)
                val getIdMethod = advertisingInfo.javaClass.getMethod("getId")
                val isLimitAdTrackingEnabledMethod = advertisingInfo.javaClass.getMethod("isLimitAdTrackingEnabled")

                AdInfo(
                    id = getIdMethod.invoke(advertisingInfo)?.toString()!!,
                    isLimitAdTrackingEnabled = isLimitAdTrackingEnabledMethod.invoke(advertisingInfo) as Boolean
                )
            }.onFailure {
                ErrorLogger.appendAndLog(it, StringBuilder("getAdvertisingInfo failed: "))
            }.getOrNull()
        }


        /**
         * Passes the binder from the binding callback thread to the thread waiting in fetch,
         * through a queue that holds one item. Each connection object is meant for a single wait.
         */
        class AdServiceConnection : ServiceConnection {
            private var bound: Boolean = false
            private val binderQueue: LinkedBlockingQueue<IBinder> = LinkedBlockingQueue<IBinder>(1)

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                try {
                    binderQueue.put(service)
                } catch (ignored: Throwable) {

                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}

            fun awaitBinder(): IBinder {
                // A second call on the same connection fails this check with
                // IllegalStateException.
                check(!bound)
                bound = true
                // poll returns null on timeout. Because the return type is the non-null IBinder,
                // that null throws here, and the exception ends in the catch block of fetch.
                return binderQueue.poll(3000, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Represents the result of advertising ID retrieval.
     *
     * @property id The advertising ID, or `null` if it is unavailable.
     * @property isLimitAdTrackingEnabled Whether limit ad tracking is enabled.
     */
    data class AdInfo(
        val id: String?,
        val isLimitAdTrackingEnabled: Boolean
    )
}
