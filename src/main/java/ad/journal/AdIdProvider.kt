/*
 * Returns the advertising ID and limit-ad-tracking flag. Values stored in preferences less than
 * five minutes ago are reused, and otherwise they are refreshed from Google Play services on a
 * background thread. A latch links that refresh to a second background task, which waits up to
 * five seconds and then calls back on the main thread with whatever is stored, fresh or stale,
 * reporting the timeout if the wait ran out.
 */
package ad.journal

import ad.journal.report.ErrorReporter
import ads.util.Prefs
import ads.util.ThreadUtil
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AdIdProvider {
    private var cachedTime: Long
        get() = Prefs.getLong("kakao_ad_tracker_cached_time", 0L)
        set(value) = Prefs.putLong("kakao_ad_tracker_cached_time", value)
    private var adId: String?
        get() = Prefs.getString("kakao_ad_tracker_adid", null)
        set(value) = Prefs.putString("kakao_ad_tracker_adid", value)
    /**
     * Defaults to true when nothing has been stored yet.
     */
    private var limited: Boolean
        get() = Prefs.getBoolean("kakao_ad_tracker_limited", true)
        set(value) = Prefs.putBoolean("kakao_ad_tracker_limited", value)

    fun fetchAdId(context: Context, callback: (String?, Boolean) -> Unit) {
        val timeDiff = System.currentTimeMillis() - cachedTime
        // Cached values are reused for five minutes
        if (0L > timeDiff || 300000L < timeDiff) {
            val latch = CountDownLatch(1)
            ThreadUtil.runInBackground {
                var adInfo: AdvertisingIdClient.Info? = null
                try {
                    // If the class is absent or the lookup throws, adInfo stays null and the
                    // stored values are kept.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (thrown: Exception) {
                }
                ThreadUtil.runOnMainThread {
                    // Set even when the lookup failed, so a failure is not retried for five
                    // minutes.
                    cachedTime = System.currentTimeMillis()
                    if (null != adInfo) {
                        adId = adInfo.id
                        limited = adInfo.isLimitAdTrackingEnabled
                    }
                    latch.countDown()
                }
            }
            ThreadUtil.runInBackground {
                val completed = latch.await(5L, TimeUnit.SECONDS)
                ThreadUtil.runOnMainThread {
                    callback(adId, limited)
                }
                if (!completed) {
                    ErrorReporter.getInstance().report(RuntimeException("AdvertisingIdClient.getAdvertisingIdInfo() Timeout occurred"))
                }
            }
        } else {
            // This path calls back on the caller's thread, while the refresh path calls back on
            // the main thread.
            callback(adId, limited)
        }
    }
}
