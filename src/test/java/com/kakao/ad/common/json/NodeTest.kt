/*
 * Builds a Tracker by hand and checks toJson. Null fields such as ad_id and site.app_version are
 * left out, Node fields nest as objects, and a list of Nodes becomes an array. Integer, Double and
 * Currency values become strings, the currency as its code.
 */
package com.kakao.ad.common.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Currency

class NodeTest {

    @Test
    fun trackerJsonLeavesOutNullsNestsNodesAndWritesValuesAsStrings() {
        val tracker = Tracker()
        tracker.track_id = "track-1"
        tracker.site = Site().apply { identifier = "app.id" }
        tracker.device = Device().apply { dnt = "Y" }
        val purchase = InAppPurchase()
        purchase.total_quantity = 1
        purchase.currency = Currency.getInstance("KRW")
        purchase.products = listOf(Product().apply { name = "gem"; price = 1.5 })
        tracker.event_code = purchase.eventCode
        tracker.params = purchase

        val json = tracker.toJson()

        assertEquals("track-1", json.getString("track_id"))
        assertFalse(json.has("ad_id"))
        assertEquals("app.id", json.getJSONObject("site").getString("identifier"))
        assertFalse(json.getJSONObject("site").has("app_version"))
        assertEquals("Y", json.getJSONObject("device").getString("dnt"))
        assertEquals("InAppPurchase", json.getString("event_code"))
        val params = json.getJSONObject("params")
        // get rather than getString, so the check fails on a number: the value must be the string
        // 1.
        assertEquals("1", params.get("total_quantity"))
        assertEquals("KRW", params.get("currency"))
        assertEquals("1.5", params.getJSONArray("products").getJSONObject(0).get("price"))
    }

}
