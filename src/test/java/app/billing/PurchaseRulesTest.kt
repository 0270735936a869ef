/*
 * Covers purchases that send nothing: an Intent without purchase data, data without productId, and
 * an unknown productId. Then a product whose currency code ZZZ has no Currency is still sent,
 * without currency.
 */
package app.billing

import ad.journal.AdJournal
import ad.journal.awaitMain
import ad.journal.startApp
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandInBillingService
import stubs.StandInCollector

@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {

    @Test
    fun incompletePurchasesSendNothingAndAnUnknownCurrencyIsLeftOut() {
        val billing = StandInBillingService()
        billing.addProduct("inapp", """{"productId":"gem","title":"Gem","price_amount_micros":1000000,"price_currency_code":"ZZZ"}""")
        installBilling(billing)
        // This list grows with each unbind of a billing connection.
        val unbound = shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections
        StandInCollector().use { collector ->
            startApp(collector)
            awaitMain { collector.bodies.size == 1 }
            AdJournal.trackPurchaseIntent(Intent())
            AdJournal.trackPurchaseData("""{"orderId":"1"}""")
            AdJournal.trackPurchaseData("""{"productId":"unknown"}""")
            // One unbind shows that the lookup of the unknown product has finished without
            // sending.
            awaitMain { unbound.size == 1 }
            AdJournal.trackPurchaseData("""{"productId":"gem"}""")
            awaitMain { collector.bodies.size == 2 }
            val params = JSONObject(collector.bodies[1]).getJSONObject("params")
            // 1000000 micros give 1.0.
            assertEquals("1.0", params.getString("total_price"))
            // ZZZ is not an ISO 4217 code, so no java.util.Currency exists for it.
            assertFalse(params.has("currency"))
            // report logs only after start, so this line shows that init started ErrorReporter and
            // that a failure here went through it.
            assertTrue(ShadowLog.getLogsForTag("AdJournal").any { it.msg.startsWith("Error reported") })
        }
    }

}
