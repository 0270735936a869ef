/*
 * Shared test helpers; the tests chain them as startApp, then awaitMain on the collector's bodies
 * or on journalText.
 */
package ad.journal

import android.Manifest
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadow.api.Shadow
import stubs.StandInCollector
import java.io.File

/** Runs the paused main looper until [done] holds, for ten seconds at most. */
fun awaitMain(done: () -> Boolean) {
    val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
    // 100 rounds of a 100 ms poll make the ten-second limit. poll waits for work posted from other
    // threads, and idle runs it.
    repeat(100) {
        if (done()) return
        looper.poll(100)
        looper.idle()
    }
    assertTrue("timed out", done())
}

/** Starts the library as an app does, with the network state granted, sending to [collector]. */
fun startApp(collector: StandInCollector, trackId: String = "track-1"): Application {
    // Set before init so the library sends to the collector's URL.
    System.setProperty("ad.journal.endpoint", collector.url)
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    AdJournal.init(app, trackId)
    return app
}

fun journalText(app: Application) = File(app.filesDir, "kakaoad_cache/event_journal").readText()
