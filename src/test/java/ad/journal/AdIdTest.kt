/*
 * Drives the advertising id through ShadowAdvertisingIdClient. An unlimited id is sent as ad_id
 * with dnt N, and one lookup serves both the install and the next event. Once the cached time in
 * Prefs is over five minutes old, the client is asked again, and a limited answer drops ad_id and
 * sets dnt Y.
 */
package ad.journal

import ads.util.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowAdvertisingIdClient
import stubs.StandInCollector

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class])
class AdIdTest {

    @Test
    fun adIdIsSentUnlessLimitedAndCachedForFiveMinutes() {
        ShadowAdvertisingIdClient.id = "ad-1"
        ShadowAdvertisingIdClient.limited = false
        StandInCollector().use { collector ->
            startApp(collector)
            awaitMain { collector.bodies.size == 1 }
            val install = JSONObject(collector.bodies[0])
            assertEquals("ad-1", install.getString("ad_id"))
            assertEquals("N", install.getJSONObject("device").getString("dnt"))

            AdJournal.track(SignUp())
            awaitMain { collector.bodies.size == 2 }
            assertEquals("ad-1", JSONObject(collector.bodies[1]).getString("ad_id"))
            // One call for two bodies shows that the SignUp reused the cached id.
            assertEquals(1, ShadowAdvertisingIdClient.calls)

            // Five minutes later, with ad tracking limited.
            ShadowAdvertisingIdClient.limited = true
            // 300001 ms is five minutes plus 1 ms, just past the cache age, so the next event
            // looks the id up again.
            Prefs.putLong("kakao_ad_tracker_cached_time", System.currentTimeMillis() - 300001L)
            AdJournal.track(SignUp())
            awaitMain { collector.bodies.size == 3 }
            val limited = JSONObject(collector.bodies[2])
            assertFalse(limited.has("ad_id"))
            assertEquals("Y", limited.getJSONObject("device").getString("dnt"))
            assertEquals(2, ShadowAdvertisingIdClient.calls)
        }
    }

}
