package com.zendavex.v2.bridge

import android.content.Intent
import android.net.Uri
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.purchases.PlayBillingPlugin
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.rejected
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Play Billing runs for real; with no Play Store on this host it offers nothing and nothing is paid. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class BillingBridgeTest {
    private val start = AppStart()

    @After
    fun endProcess() = AppStart.freshProcess()

    // Without a Play Store the client answers once its reconnection attempts end (about 3 s): wait up to 10 s.
    private fun billing(method: String, options: JSONObject = JSONObject()) =
        start.post("PlayBillingPlugin", method, options).let { id -> start.replies(id).ifEmpty { start.replies(id) }.single() }

    /** The cache getProducts fills, as Play would have filled it for "pro": a monthly plan with a trial offer. */
    private fun cacheProDetails() {
        val phase = """{"priceAmountMicros":4990000,"priceCurrencyCode":"EUR","formattedPrice":"4,99 €","billingPeriod":"P1M","recurrenceMode":1}"""
        fun offer(id: String?) = """{"basePlanId":"monthly",${id?.let { "\"offerId\":\"$it\"," } ?: ""}"offerIdToken":"token-$id","pricingPhases":[$phase],"offerTags":[]}"""
        val json = """{"productId":"pro","type":"subs","title":"Pro","name":"Pro","description":"","skuDetailsToken":"t","subscriptionOfferDetails":[${offer(null)},${offer("trial")}]}"""
        val details = Class.forName("com.android.billingclient.api.ProductDetails").getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
        @Suppress("UNCHECKED_CAST")
        val cache = PlayBillingPlugin::class.java.getDeclaredField("productDetailsMap").apply { isAccessible = true }
            .get(start.bridge.getPlugin("PlayBillingPlugin").instance) as MutableMap<String, Any>
        cache["pro"] = details
    }

    @Test
    fun getProductsOffersNothingWithoutThePlayStore() {
        assertEquals("Missing products", billing("getProducts").rejected())
        assertEquals("Invalid products[0]: expected object", billing("getProducts", JSONObject().put("products", JSONArray().put("p"))).rejected())
        assertEquals("Invalid products[1]: productId and basePlanId are required", billing("getProducts", JSONObject().put("products",
            JSONArray().put(JSONObject().put("productId", "p").put("basePlanId", "b")).put(JSONObject().put("productId", "p")))).rejected())
        val products = JSONArray().put(JSONObject().put("productId", "pro").put("basePlanId", "monthly"))
            .put(JSONObject().put("productId", "pro").put("basePlanId", "yearly").put("offerId", "trial"))
        val reply = billing("getProducts", JSONObject().put("products", products))
        assertFalse(reply.getBoolean("success"))
        assertTrue(reply.rejected().startsWith("Failed to fetch products"))
    }

    @Test
    fun purchaseNeedsAProductAndPlanThatGetProductsFound() {
        assertEquals("Product ID is required", billing("purchase", JSONObject().put("basePlanId", "monthly")).rejected())
        assertEquals("Base plan ID is required", billing("purchase", JSONObject().put("productId", "pro")).rejected())
        assertEquals("Product not found. Call getProducts() first.",
            billing("purchase", JSONObject().put("productId", "pro").put("basePlanId", "monthly")).rejected())
    }

    @Test
    fun purchaseOfACachedOfferCannotLaunchWithoutThePlayStore() {
        cacheProDetails()
        val debug = start.listen("PlayBillingPlugin", "purchaseDebug")
        val updated = start.listen("PlayBillingPlugin", "purchaseUpdated")
        val reply = billing("purchase", JSONObject().put("productId", "pro").put("basePlanId", "monthly").put("offerId", "trial"))
        assertTrue(reply.rejected().startsWith("Failed to launch billing flow"))
        val event = start.replies(debug).single().getJSONObject("data")
        assertEquals("trial", event.getString("selectedOfferId"))
        assertEquals("exact_offer", event.getString("selectionReason"))
        assertEquals(listOf("<base-plan>", "trial"), event.getJSONArray("availableOfferIds").let { a -> (0 until a.length()).map(a::getString) })
        assertEquals(emptyList<JSONObject>(), start.replies(updated, 0))
    }

    @Test
    fun purchaseDebugTellsThatNoOfferFitsTheBasePlan() {
        cacheProDetails()
        val debug = start.listen("PlayBillingPlugin", "purchaseDebug")
        val reply = billing("purchase", JSONObject().put("productId", "pro").put("basePlanId", "yearly").put("oldPurchaseToken", "old"))
        assertEquals("No offer found for basePlanId: yearly", reply.rejected())
        val event = start.replies(debug).single().getJSONObject("data")
        assertEquals("no_matching_offer", event.getString("selectionReason"))
        assertEquals(0, event.getJSONArray("availableOfferIds").length())
        assertTrue(event.getBoolean("hasOldPurchaseToken"))
    }

    @Test
    fun restorePurchasesAnswersUnsuccessfulWithoutData() {
        val data = billing("restorePurchases").getJSONObject("data")
        assertFalse(data.getBoolean("success"))
        assertTrue(data.isNull("data"))
    }

    @Test
    fun getExistingSubscriptionRejectsWhenPurchasesCannotBeQueried() {
        val reply = billing("getExistingSubscription")
        assertTrue(reply.rejected().startsWith("Failed to query purchases"))
    }

    @Test
    fun manageSubscriptionsOpensThePlayStoreSubscriptionsPage() {
        assertTrue(billing("manageSubscriptions").getBoolean("success"))
        val intent = shadowOf(start.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions?package=com.zendavex.v2"), intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
