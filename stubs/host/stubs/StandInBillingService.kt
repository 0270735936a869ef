// Stand-in for the store's in-app billing service, which is not rebuilt here: billing is supported
// for "inapp" and "subs", and no product is known until a test adds its details.
package stubs

import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class StandInBillingService : IInAppBillingService.Stub() {

    /** The details JSON of each product, by type and then by productId. */
    private val products = ConcurrentHashMap<String, MutableMap<String, String>>()

    fun addProduct(type: String, detailsJson: String) {
        products.getOrPut(type) { ConcurrentHashMap() }[JSONObject(detailsJson).getString("productId")] = detailsJson
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String, type: String): Int =
        if (type == "inapp" || type == "subs") 0 else 3

    /**
     * Ignores apiVersion and packageName and always answers 0, where the store checks both first.
     */
    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle {
        val found = skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty().mapNotNull { products[type]?.get(it) }
        val response = Bundle()
        response.putInt("RESPONSE_CODE", 0)
        response.putStringArrayList("DETAILS_LIST", ArrayList(found))
        return response
    }

}
