/*
 * Checks the identity fields of the first AppInstall body, then reruns init on the same files and
 * checks that the second start sends only an AppLaunch.
 */
package ad.journal

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInCollector

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartSendsInstallAndRestartSendsLaunch() {
        StandInCollector().use { collector ->
            val app = startApp(collector)
            // Waiting for REMOVED as well makes sure the install is marked done before the
            // restart, so it is not sent again.
            awaitMain { collector.bodies.size == 1 && journalText(app).contains("REMOVED") }
            val install = JSONObject(collector.bodies[0])
            assertEquals("track-1", install.getString("track_id"))
            assertEquals(app.packageName, install.getJSONObject("site").getString("identifier"))
            assertEquals("AA", install.getJSONObject("sdk").getString("type"))
            assertEquals("0.3.2", install.getJSONObject("sdk").getString("version"))
            assertEquals("Y", install.getJSONObject("device").getString("dnt"))
            assertFalse(install.getJSONObject("device").getString("network").isEmpty())
            assertEquals("AppInstall", install.getString("event_code"))

            // A process restart: the same files and preferences, no tracker yet.
            AdJournal::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(AdJournal, null)
            AdJournal.init(app, "track-1")
            // Three pieces mean two REMOVED markers: the install and then the launch.
            awaitMain { journalText(app).split("REMOVED").size == 3 }
            // The install was removed on its 200, so the new journal sends only the launch.
            assertEquals(2, collector.bodies.size)
            assertEquals("AppLaunch", JSONObject(collector.bodies[1]).getString("event_code"))
        }
    }

}
