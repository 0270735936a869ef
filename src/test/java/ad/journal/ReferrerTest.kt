/*
 * Sends the install referrer broadcast before the library starts and checks that the first body,
 * the AppInstall, carries the referrer as page.ref_url.
 */
package ad.journal

import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInCollector

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {

    @Test
    fun referrerBroadcastGoesIntoThePageOfTheNextEvent() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage addresses the broadcast to this app, where InstallReferrerReceiver is
        // declared.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", "utm_source=store"))
        // Idling runs onReceive now, so the referrer is stored before startApp.
        shadowOf(Looper.getMainLooper()).idle()
        StandInCollector().use { collector ->
            startApp(collector)
            awaitMain { collector.bodies.size == 1 }
            assertEquals("utm_source=store", JSONObject(collector.bodies[0]).getJSONObject("page").getString("ref_url"))
        }
    }

}
