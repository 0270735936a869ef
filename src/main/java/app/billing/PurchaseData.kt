/*
 * Wraps a raw purchase JSON string and exposes its productId, basing equality, hashing and
 * toString on the raw text rather than the parsed object.
 */
package app.billing

import org.json.JSONObject

class PurchaseData(private val rawJson: String) {
    /**
     * Unparseable input becomes an empty object, so productId yields an empty string instead of
     * throwing.
     */
    private val json: JSONObject = try {
        JSONObject(rawJson)
    } catch (e: Throwable) {
        JSONObject()
    }

    val productId: String
        get() = json.optString("productId")

    override fun toString(): String {
        return "Purchase. Json: $rawJson"
    }

    override fun hashCode(): Int {
        return rawJson.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (this !== other) {
            other is PurchaseData && rawJson == other.rawJson
        } else {
            true
        }
    }
}
