/*
 * Binds the Play Store billing service for one task. Once the service connects, the work moves to
 * ThreadUtil.runInBackground, wraps the binder in a Client, runs the callback and unbinds in a
 * finally block. Client makes version-3 calls for this app's package, and a status of 0 means OK.
 */
package app.billing

import ad.journal.log.Logger
import ads.util.ThreadUtil
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import com.android.vending.billing.IInAppBillingService

/**
 * Binds the store's in-app billing service and hands a [Client] over it to the callback, off the
 * main thread. The service is unbound after the callback.
 */
object BillingConnector {

    fun connect(context: Context, callback: (Client) -> Unit) {
        // setPackage limits the bind to the Play Store app.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                ThreadUtil.runInBackground {
                    try {
                        IInAppBillingService.Stub.asInterface(service)?.let { callback(Client(context.packageName, it)) }
                    } catch (e: RemoteException) {
                        Logger.warn("Failed to query the billing service", e)
                    } finally {
                        // Here this is the ServiceConnection object, not the lambda, so the call
                        // unbinds the connection that bindService registered, whether the callback
                        // returned or threw.
                        context.unbindService(this)
                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        // After a false return no connection callback follows, so the caller's callback never
        // runs.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.warn("The billing service is not available")
        }
    }

    class Client(private val packageName: String, private val service: IInAppBillingService) {

        fun isSupported(type: String): Boolean = service.isBillingSupported(3, packageName, type) == 0

        /**
         * The details of the first product found, or null when the response is not OK.
         */
        fun querySkuDetails(type: String, sku: String): SkuDetails? {
            val query = Bundle()
            query.putStringArrayList("ITEM_ID_LIST", arrayListOf(sku))
            val response = service.getSkuDetails(3, packageName, type, query)
            if (response.getInt("RESPONSE_CODE") != 0) return null
            // An OK answer whose DETAILS_LIST is missing or empty, as for an unknown sku, also
            // gives null.
            return response.getStringArrayList("DETAILS_LIST")?.firstOrNull()?.let { SkuDetails(it) }
        }
    }

}
