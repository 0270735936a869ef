/*
 * Answers connectivity and carrier questions through system services. It returns null or false
 * instead of throwing when the needed permission is missing or a lookup fails. The network-state
 * permission is checked once and cached for the process, so a later grant is not seen.
 * isWifiConnected and getNetworkType both go through activeNetworkInfo and count only a connected
 * network.
 */
package ads.util

import ad.journal.NetworkStateMonitor
import ad.journal.Task
import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object NetworkUtil {

    /**
     * This is evaluated on first use, so AppEnv.context must be set by then.
     */
    private val stateAccessibleLazy by lazy {
        AppEnv.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    private val wifiObserverLazy by lazy { NetworkStateMonitor() }


    val isStateAccessible: Boolean get() = stateAccessibleLazy


    val activeNetworkInfo: NetworkInfo? get() {
        return if (isStateAccessible) {
            try {
                val connectivityManager = AppEnv.context.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as ConnectivityManager
                connectivityManager.activeNetworkInfo
            } catch (ex: Exception) {
                null
            }
        } else null
    }


    fun isWifiConnected(): Boolean {
        val networkInfo = activeNetworkInfo
        // A disconnected or absent network yields a null type, which never equals TYPE_WIFI, so
        // the result is false.
        return networkInfo?.takeIf { it.isConnected }?.type == ConnectivityManager.TYPE_WIFI
    }


    fun getNetworkType(): Int? {
        return activeNetworkInfo?.takeIf { it.isConnected }?.type
    }


    fun hasPhoneStatePermission(): Boolean {
        return AppEnv.hasPermission(Manifest.permission.READ_PHONE_STATE)
    }


    fun getNetworkOperator(): String? {
        return if (hasPhoneStatePermission()) {
            try {
                val telephonyManager = AppEnv.context.getSystemService(Context.TELEPHONY_SERVICE)
                            as TelephonyManager
                telephonyManager.networkOperator
            } catch (ex: Exception) {
                null
            }
        } else null
    }


    internal val wifiStateObserver: NetworkStateMonitor get() = wifiObserverLazy


    fun observeWifiState(onNext: (Boolean) -> Unit): Task {
        return wifiStateObserver.observe(onNext)
    }

}
