package com.zendavex.v2.purchases

import com.getcapacitor.JSArray
import com.zendavex.v2.testing.PluginHost
import com.zendavex.v2.testing.json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingPluginTest {
    private val host = PluginHost(PlayBillingPlugin::class.java)
    // Without a Play Store the billing client gives up after its reconnection attempts (about 3 s).
    private fun call(method: String, vararg args: Pair<String, Any?>) =
        host.answer(host.call("PlayBillingPlugin", method, json(*args)), seconds = 30)

    @Test
    fun malformedRequestsAreRejectedBeforeBilling() {
        assertEquals("Missing products", call("getProducts").message)
        assertEquals("Invalid products[0]: expected object", call("getProducts", "products" to JSArray().put("p")).message)
        assertEquals("Invalid products[1]: productId and basePlanId are required",
            call("getProducts", "products" to JSArray().put(json("productId" to "p", "basePlanId" to "b")).put(json("productId" to "p"))).message)
        assertEquals("Product ID is required", call("purchase", "basePlanId" to "monthly").message)
        assertEquals("Base plan ID is required", call("purchase", "productId" to "pro").message)
        assertEquals("Product not found. Call getProducts() first.", call("purchase", "productId" to "pro", "basePlanId" to "monthly").message)
    }

    @Test
    fun withoutThePlayStoreNothingIsOfferedOrPaid() {
        val products = call("getProducts", "products" to JSArray().put(json("productId" to "pro", "basePlanId" to "monthly")))
        assertFalse(products.success)
        assertTrue(products.message!!.startsWith("Failed to fetch products"))
        assertEquals("Product not found. Call getProducts() first.", call("purchase", "productId" to "pro", "basePlanId" to "monthly").message)

        val restored = call("restorePurchases")
        assertTrue(restored.success)
        assertFalse(restored.data.getBoolean("success"))
        assertEquals(JSONObject.NULL, restored.data.get("data"))

        val existing = call("getExistingSubscription")
        assertFalse(existing.success)
        assertTrue(existing.message!!.startsWith("Failed to query purchases"))
    }
}
