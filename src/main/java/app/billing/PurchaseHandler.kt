/*
 * Turns a completed purchase into an InAppPurchase record and passes it to a callback.
 * handleResult takes the purchase JSON from the result intent, handlePurchaseData wraps it in
 * PurchaseData, and queryPurchase uses a BillingConnector client to look up the product's details.
 * The lookup tries the "inapp" type first and falls back to "subs" only when that returns nothing.
 * convertSkuDetails then maps the details into a purchase of one unit of one product. Missing
 * data, unsupported billing types and failed lookups are logged, and the callback is not invoked.
 */
package app.billing

import ad.journal.log.Logger
import ad.journal.report.ErrorReporter
import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Product
import java.util.Currency

object PurchaseHandler {
    private fun convertSkuDetails(skuDetails: SkuDetails): InAppPurchase {
        val inappPurchase = InAppPurchase()
        inappPurchase.total_quantity = 1
        // The price is given in micro-units of the currency
        inappPurchase.total_price = skuDetails.priceAmountMicros / 1000000.0
        // An empty currency code leaves currency null without calling parseCurrency.
        inappPurchase.currency = skuDetails.priceCurrencyCode.takeIf { it.isNotEmpty() }?.let { parseCurrency(it) }
        inappPurchase.products = arrayListOf(
            Product().apply {
                name = skuDetails.title
                quantity = 1
                // The product price equals the total because both quantities are one.
                price = inappPurchase.total_price
            }
        )
        return inappPurchase
    }

    /**
     * Currency.getInstance rejects codes that are not valid ISO 4217 codes. The failure is logged
     * and reported, and null is returned, so the purchase is still built without a currency.
     */
    private fun parseCurrency(currencyCode: String): Currency? {
        return try {
            Currency.getInstance(currencyCode)
        } catch (e: Exception) {
            Logger.error("Failed to convert to the \"Currency\"", e)
            ErrorReporter.getInstance().report(RuntimeException("Failed to convert to the \"Currency\"", e))
            null
        }
    }

    fun handleResult(context: Context, resultData: Intent, callback: (InAppPurchase) -> Unit) {
        val purchaseData = resultData.getStringExtra("INAPP_PURCHASE_DATA")
        // A missing extra and an empty string are treated the same way, so nothing further
        // happens.
        if (purchaseData.isNullOrEmpty()) {
            Logger.error("Purchase data is empty")
        } else {
            handlePurchaseData(context, purchaseData, callback)
        }
    }

    fun handlePurchaseData(context: Context, purchaseData: String, callback: (InAppPurchase) -> Unit) {
        queryPurchase(context, PurchaseData(purchaseData), callback)
    }

    private fun queryPurchase(context: Context, purchase: PurchaseData, callback: (InAppPurchase) -> Unit) {
        val sku = purchase.productId
        // An empty productId, including one from unparseable JSON, stops here before any billing
        // connection is made.
        if (sku.isEmpty()) {
            Logger.error("Sku ID is empty :: $purchase")
        } else {
            BillingConnector.connect(context) { client ->
                if (!client.isSupported("inapp")) {
                    Logger.warn("In-app billing is not supported")
                } else {
                    // The subscription branch runs only when this query returns null, so the
                    // callback fires at most once per connection.
                    client.querySkuDetails("inapp", sku)?.also { skuDetails ->
                        callback(convertSkuDetails(skuDetails))
                    } ?: run {
                        if (!client.isSupported("subs")) {
                            Logger.warn("Subscription is not supported")
                        } else {
                            client.querySkuDetails("subs", sku)?.also { subsDetails ->
                                callback(convertSkuDetails(subsDetails))
                            }
                        }
                    }
                }
            }
        }
    }
}
