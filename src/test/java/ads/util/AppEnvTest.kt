/*
 * Points AppEnv at the app and checks two lookups: the InstallReferrerReceiver is found among the
 * app's receivers, and getMetaData returns the Bundle placed on applicationInfo.metaData.
 */
package ads.util

import ad.journal.InstallReferrerReceiver
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppEnvTest {

    @Test
    fun appEnvFindsTheManifestReceiverAndTheHostsMetaData() {
        val app = RuntimeEnvironment.getApplication()
        AppEnv.context = app
        assertNotNull(AppEnv.getReceiverInfo(InstallReferrerReceiver::class.java.name, 0))
        app.applicationInfo.metaData = Bundle().apply { putString("key", "value") }
        assertEquals("value", AppEnv.getMetaData()!!.getString("key"))
    }

}
