/*
 * Reports Wi-Fi connectivity to observers on the main thread. A connectivity broadcast receiver is
 * registered only while the app is in the foreground, as told by AppEnv.subscribeActivity, and at
 * least one observer is present. Each broadcast checks Wi-Fi again and emits only when the result
 * differs from the stored connected flag. observe returns a Task whose run removes that observer
 * and checks again whether the receiver is still needed.
 */
package ad.journal

import ads.util.AppEnv
import ads.util.NetworkUtil
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.support.annotation.MainThread
import java.util.concurrent.CopyOnWriteArrayList

@MainThread
internal class NetworkStateMonitor {

    // Notifies the observers only when the Wi-Fi state changes.
    private fun dispatchState() {
        val online = receiverRegistered && NetworkUtil.isWifiConnected()
        if (connected != online) {
            connected = online
            observers.forEach { e -> e.emit(online) }
        }
    }

    private var receiverRegistered = false

    // The receiver is registered only while in the foreground with at least one observer.
    private fun updateRegistration() {
        if (receiverRegistered) {
            if (!foreground || observers.isEmpty()) {
                unregisterConnectivityReceiver()
            }
        } else {
            if (foreground && observers.isNotEmpty()) {
                registerConnectivityReceiver()
                // Registration sets receiverRegistered, so this check compares the real Wi-Fi
                // state with connected, which is false after any unregister, and emits true right
                // away when Wi-Fi is up.
                dispatchState()
            }
        }
    }

    private fun registerConnectivityReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true
            AppEnv.context.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    private fun unregisterConnectivityReceiver() {
        if (receiverRegistered) {
            // Cleared before unregistering, so an exception swallowed below still leaves the
            // monitor marked unregistered. It is offline too, so the next registration reports
            // Wi-Fi anew.
            receiverRegistered = false
            connected = false
            try {
                AppEnv.context.unregisterReceiver(connectivityReceiver)
            } catch (ignore: Exception) {
            }
        }
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchState()
        }
    }

    private var connected = false
    private var foreground = false

    /**
     * A copy-on-write list lets an observer dispose itself from inside emit without disturbing the
     * forEach that is running in dispatchState.
     */
    private val observers = CopyOnWriteArrayList<ObserverTask>()

    init {
        // The callback's boolean is stored as the foreground flag; repeated equal values are
        // skipped, so registration is checked only on a real change.
        AppEnv.subscribeActivity {
            if (foreground != it) {
                foreground = it
                updateRegistration()
            }
        }
    }

    @MainThread
    fun observe(onNext: (gotWifi: Boolean) -> Unit): Task {
        val task = ObserverTask(onNext) { e ->
            observers.remove(e)
            updateRegistration()
        }
        observers.add(task)
        // The new observer gets the last known state at once. In the foreground with Wi-Fi up, the
        // first observer gets false here; then updateRegistration registers, dispatchState finds
        // Wi-Fi on, and the observer gets true.
        task.emit(receiverRegistered && connected)
        updateRegistration()
        return task
    }

    private class ObserverTask(private val downstream: (gotWifi: Boolean) -> Unit, private val onDisposed: (observer: ObserverTask) -> Unit) :
        Task {

        /**
         * Makes run act only once and stops later emits, even from a forEach whose snapshot still
         * holds this observer.
         */
        private var disposed = false

        @MainThread
        override fun run() {
            if (disposed) {
                return
            }
            disposed = true
            onDisposed.invoke(this)
        }

        fun emit(value: Boolean) {
            if (disposed) {
                return
            }
            downstream.invoke(value)
        }

    }

}
