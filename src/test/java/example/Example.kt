/*
 * Uses the library as an app would under Robolectric, doing inline what startApp does, and prints
 * each body the collector got.
 */
package example

import ad.journal.AdJournal
import ad.journal.awaitMain
import android.Manifest
import com.kakao.ad.common.json.Event
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInCollector

/** An event of the app's own. */
class Tutorial : Event() {
    /**
     * JvmField makes step a public Java field, so it is sent in params.
     */
    @JvmField
    var step: String? = null
}

/**
 * Plays an app under Robolectric: starts the library, tracks one event of its own, and prints the
 * JSON bodies that the stand-in collector received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        StandInCollector().use { collector ->
            System.setProperty("ad.journal.endpoint", collector.url)
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

            AdJournal.init(app, "example-track-id")
            AdJournal.track(Tutorial().apply { step = "first" })

            // Two bodies: the AppInstall that init sends and the Tutorial event.
            awaitMain { collector.bodies.size == 2 }
            collector.bodies.forEach { println("collector received: $it") }
        }
    }

}
