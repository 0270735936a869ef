/*
 * Wraps a raw product-details JSON string and exposes the price in micro-units, the currency code
 * and the title. Missing fields fall back to org.json's defaults, and equality and hashing are
 * based on the raw text.
 */
package app.billing

import org.json.JSONObject

class SkuDetails(private val rawJson: String) {
    private val json: JSONObject = try {
        JSONObject(rawJson)
    } catch (e: Throwable) {
        JSONObject()
    }
    private val rewardToken: String = json.optString("rewardToken")

    /**
     * A missing or non-numeric field gives 0, which becomes a total price of 0.0 in
     * PurchaseHandler.
     */
    val priceAmountMicros: Long
        get() = json.optLong("price_amount_micros")

    val priceCurrencyCode: String
        get() = json.optString("price_currency_code")

    val title: String
        get() = json.optString("title")

    override fun toString(): String {
        return "SkuDetails: $rawJson"
    }

    override fun hashCode(): Int {
        return rawJson.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (this !== other) {
            other is SkuDetails && rawJson == other.rawJson
        } else {
            true
        }
    }
}
