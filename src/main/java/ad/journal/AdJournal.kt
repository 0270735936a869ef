/*
 * Keeps at most one AdTracker per process and forwards each call to it. Every forward is
 * null-safe, so tracking does nothing until init has built the tracker.
 */
package ad.journal

import ads.util.AppInitializer
import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.Event

/**
 * The library's entry, called from the app's Application: [init] starts it and the other calls
 * track the app's events. Calls made before [init] are ignored.
 */
object AdJournal {

    private var tracker: AdTracker? = null

    /**
     * Starts the library with the app's [trackId]; only the first call creates the tracker.
     */
    @Synchronized
    fun init(context: Context, trackId: String) {
        // AppInitializer.init runs on every call, even when the tracker already exists, and it
        // runs before the tracker is built.
        AppInitializer.init(context)
        if (tracker == null) {
            tracker = AdTracker(trackId)
        }
    }

    fun track(event: Event) {
        tracker?.track(event)
    }

    fun trackPurchaseIntent(resultData: Intent) {
        tracker?.trackPurchaseIntent(resultData)
    }

    fun trackPurchaseData(purchaseData: String) {
        tracker?.trackPurchaseData(purchaseData)
    }

}
