/*
 * ForegroundTracker reports the current state at once, foreground when an activity comes up, and
 * background either 700 ms after the last stop or at once on the last destroy. NetworkStateMonitor
 * keeps its connectivity receiver registered only while it has an observer and the app is in the
 * foreground.
 */
package ad.journal

import ads.util.AppInitializer
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForegroundTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun backgroundIsReportedAfter700msOrAtOnceOnTheLastDestroy() {
        val states = mutableListOf<Boolean>()
        ForegroundTracker.create(app).observe { states += it }
        val activity = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        activity.pause().stop()
        idle(699)
        // At 699 ms after the stop, the app still counts as foreground.
        assertEquals(listOf(false, true), states)
        idle(1)
        assertEquals(listOf(false, true, false), states)
        activity.start()
        activity.stop().destroy()
        // The destroy reports background without waiting the 700 ms.
        assertEquals(listOf(false, true, false, true, false), states)
    }

    @Test
    fun wifiReceiverIsRegisteredOnlyInTheForegroundWithAnObserver() {
        AppInitializer.init(app)
        val monitor = NetworkStateMonitor()
        fun registered() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) }
        val observer = monitor.observe { }
        assertEquals(0, registered())
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        assertEquals(1, registered())
        // Running the handle that observe returned removes that observer, and with none left the
        // receiver goes even in the foreground.
        observer.run()
        assertEquals(0, registered())
        monitor.observe { }
        assertEquals(1, registered())
        activity.stop()
        // 700 ms after the stop the app turns background, which unregisters the receiver.
        idle(700)
        assertEquals(0, registered())
    }

}
