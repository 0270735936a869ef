/*
 * Tracks an Event subclass that the app defines and checks that its field reaches the collector
 * inside params, under event_code SignUp.
 */
package ad.journal

import com.kakao.ad.common.json.Event
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInCollector

/** An event of the app's own. */
class SignUp : Event() {
    /**
     * JvmField makes method a public Java field, which is what goes into params; a plain Kotlin
     * property would compile to a private field with accessors.
     */
    @JvmField
    var method: String? = null
}

@RunWith(RobolectricTestRunner::class)
class AppEventTest {

    @Test
    fun appEventReachesTheCollectorAsItsJson() {
        StandInCollector().use { collector ->
            startApp(collector)
            AdJournal.track(SignUp().apply { method = "email" })
            awaitMain { collector.bodies.size == 2 }
            val body = collector.bodies.map { JSONObject(it) }.single { it.getString("event_code") == "SignUp" }
            assertEquals("email", body.getJSONObject("params").getString("method"))
        }
    }

}
