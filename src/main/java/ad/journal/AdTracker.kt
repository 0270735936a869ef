/*
 * Turns app events into tracking records and hands each one to an EventSender. Creating an
 * instance sends an event at once, an install on the first run and a launch after that, so
 * construction has a side effect. track builds each record inside the callback of
 * AdIdProvider.fetchAdId, adding app, SDK, device, event and any stored referrer data. Purchase
 * results decoded by PurchaseHandler go through the same track path. The Preferences companion
 * keeps the install flag and the referrer in Prefs, so they outlive the process.
 */
package ad.journal

import ads.util.AppEnv
import ads.util.NetworkUtil
import ads.util.Prefs
import android.content.Context
import android.content.Intent
import app.billing.PurchaseHandler
import com.kakao.ad.common.json.AppInstall
import com.kakao.ad.common.json.AppLaunch
import com.kakao.ad.common.json.Device
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Page
import com.kakao.ad.common.json.Sdk
import com.kakao.ad.common.json.Site
import com.kakao.ad.common.json.Tracker

internal class AdTracker(private val trackId: String) {

    /**
     * Both values are read once, at construction, so every event from one instance carries the
     * same app id and version; a null or blank version name is sent as "UNKNOWN".
     */
    private val appIdentifier: String = AppEnv.getPackageName()
    private val appVersion: String = AppEnv.versionName.let { if (it.isNullOrBlank()) "UNKNOWN" else it }

    private val dispatcher = EventSender()

    /**
     * Kotlin runs initializers top to bottom, so this block has to stay below dispatcher and the
     * app fields that track reads.
     */
    init {

        // The first run reports an install, every later one a launch.
        if (Preferences.isInstalled()) {
            sendEvent(AppLaunch())
        } else {
            Preferences.setInstalled(true)
            sendEvent(AppInstall())
        }

    }

    private val context: Context get() = AppEnv.context

    private fun sendEvent(event: Event) {
        track(event)
    }

    fun track(event: Event) {

        // The record is built only when this callback fires, so an event is sent no sooner than
        // the ad id lookup answers.
        AdIdProvider.fetchAdId(context) { adId, limited ->

            val tracker = Tracker()

            tracker.track_id = trackId

            val site = Site()
            site.identifier = appIdentifier
            site.app_version = appVersion
            tracker.site = site

            val sdk = Sdk()
            sdk.type = "AA"
            sdk.version = "0.3.2"
            tracker.sdk = sdk

            val device = Device()

            // When limited is true the ad id is left null and dnt is "Y"; otherwise the id is
            // sent, or a fixed constant if it is null, with dnt "N".
            if (limited) {
                tracker.ad_id = null
                device.dnt = "Y"
            } else {
                tracker.ad_id = adId ?: "00000000-0000-0000-0000-000000000000"
                device.dnt = "N"
            }

            device.carrier = NetworkUtil.getNetworkOperator().let { if (it.isNullOrBlank()) "UNKNOWN" else it }

            // A Wi-Fi type becomes "WIFI", mobile becomes "3G", a null type becomes "OFFLINE" and
            // any other type, such as Ethernet, becomes "UNKNOWN".
            device.network = when (NetworkUtil.getNetworkType()) {
                android.net.ConnectivityManager.TYPE_WIFI -> "WIFI"
                android.net.ConnectivityManager.TYPE_MOBILE -> "3G"
                null -> "OFFLINE"
                else -> "UNKNOWN"
            }

            tracker.device = device

            tracker.event_code = event.eventCode
            tracker.params = event

            // The referrer is read each time an event is sent, so one stored later through
            // setInstallReferrer appears only on later events; a null or blank referrer leaves the
            // page unset.
            val referrer = Preferences.getInstallReferrer()
            if (!referrer.isNullOrBlank()) {
                val page = Page()
                page.ref_url = referrer
                tracker.page = page
            }

            dispatcher.track(tracker)

        }

    }

    fun trackPurchaseIntent(resultData: Intent) {
        PurchaseHandler.handleResult(context, resultData) { sendEvent(it) }
    }

    fun trackPurchaseData(resultData: String) {
        PurchaseHandler.handlePurchaseData(context, resultData) { sendEvent(it) }
    }

    companion object Preferences {

        /**
         * The flag is stored as the string "Y"; setInstalled(false) writes null, which reads back
         * as not installed.
         */
        fun isInstalled(): Boolean = Prefs.getString("kakao-ad-tracker-installed", null) == "Y"
        fun setInstalled(installed: Boolean) {
            Prefs.putString("kakao-ad-tracker-installed", if (installed) "Y" else null)
        }

        fun getInstallReferrer(): String? = Prefs.getString("kakao-ad-tracker-install-referrer", null)
        fun setInstallReferrer(referrer: String?) {
            Prefs.putString("kakao-ad-tracker-install-referrer", referrer)
        }

    }

}
