// Stand-in for Google Play services' advertising-id provider, which is not rebuilt here: a
// Robolectric shadow that answers the id and limit flag that a test sets, counting its calls.
package stubs

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {

    companion object {
        @JvmStatic
        var id: String? = null
        @JvmStatic
        var limited = true
        @JvmStatic
        var calls = 0

        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info {
            // Answers on any thread; the Play services client refuses the main thread.
            calls++
            return AdvertisingIdClient.Info(id, limited)
        }
    }

}
