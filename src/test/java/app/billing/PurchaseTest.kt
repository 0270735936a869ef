/*
 * installBilling serves StandInBillingService for the same bind intent that BillingConnector
 * builds. The test then checks that purchases reported by Intent or by data are priced from the
 * store's details, in units rather than micros, with the currency and product title.
 */
package app.billing

import ad.journal.AdJournal
import ad.journal.awaitMain
import ad.journal.startApp
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInBillingService
import stubs.StandInCollector

/** Registers [billing] as the store's billing service of the app that tests start. */
fun installBilling(billing: StandInBillingService) {
    val app: Application = RuntimeEnvironment.getApplication()
    // The action and package must match BillingConnector's intent, or the bind does not reach this
    // service.
    val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.android.vending", "Billing"), billing)
}

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Test
    fun purchasesReachTheCollectorPricedFromTheStore() {
        val billing = StandInBillingService()
        billing.addProduct("inapp", """{"productId":"gem","title":"Gem","price_amount_micros":1500000,"price_currency_code":"KRW"}""")
        billing.addProduct("subs", """{"productId":"pass","title":"Pass","price_amount_micros":9990000,"price_currency_code":"USD"}""")
        installBilling(billing)
        StandInCollector().use { collector ->
            startApp(collector)
            awaitMain { collector.bodies.size == 1 }
            // The purchase JSON goes in the INAPP_PURCHASE_DATA extra, where the store's purchase
            // result carries it.
            AdJournal.trackPurchaseIntent(Intent().putExtra("INAPP_PURCHASE_DATA", """{"productId":"gem"}"""))
            awaitMain { collector.bodies.size == 2 }
            val gem = JSONObject(collector.bodies[1]).getJSONObject("params")
            // Values come as strings, as NodeTest also checks.
            assertEquals("1", gem.getString("total_quantity"))
            // 1500000 micros / 1000000 = 1.5.
            assertEquals("1.5", gem.getString("total_price"))
            assertEquals("KRW", gem.getString("currency"))
            assertEquals("Gem", gem.getJSONArray("products").getJSONObject(0).getString("name"))
            // pass is registered only under subs, so the lookup must also try subscriptions.
            AdJournal.trackPurchaseData("""{"productId":"pass"}""")
            awaitMain { collector.bodies.size == 3 }
            val pass = JSONObject(collector.bodies[2])
            assertEquals("InAppPurchase", pass.getString("event_code"))
            // 9990000 / 1000000 = 9.99.
            assertEquals("9.99", pass.getJSONObject("params").getString("total_price"))
        }
    }

}
