/*
 * Makes the install fail with 500 and follows its retry. In the foreground the library registers a
 * connectivity receiver, and 5000 ms after a Wi-Fi connected broadcast it resends the stored body,
 * marks the entry REMOVED and unregisters. A second failure while Wi-Fi stays up is retried too.
 */
package ad.journal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StandInCollector
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {

    @Test
    fun errorKeepsTheEventUntilWifiConnectsInTheForeground() {
        StandInCollector().use { collector ->
            collector.status = 500
            val app = startApp(collector)
            awaitMain { collector.bodies.size == 1 }
            collector.status = 200
            // Starting an activity brings the app to the foreground.
            Robolectric.buildActivity(Activity::class.java).create().start()
            val watchingWifi = { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) } }
            awaitMain(watchingWifi)
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // Idling 4900 ms and then 100 ms pins the delay: nothing is resent or removed before
            // 5000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
            assertFalse(journalText(app).contains("REMOVED"))
            assertEquals(1, collector.bodies.size)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            awaitMain { journalText(app).contains("REMOVED") && !watchingWifi() }
            // The resent body equals the failed one, so the stored body is sent unchanged.
            assertEquals(collector.bodies[0], collector.bodies[1])
            // A later failure while Wi-Fi stays on is retried too.
            collector.status = 500
            AdJournal.track(SignUp())
            awaitMain { collector.bodies.size == 3 && watchingWifi() }
            collector.status = 200
            // No broadcast is sent this time because Wi-Fi is still connected, and the retry still
            // waits the full 5000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
            awaitMain { collector.bodies.size == 4 }
        }
    }

}
