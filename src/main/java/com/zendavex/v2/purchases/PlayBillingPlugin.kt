/*
 * Bridges JavaScript calls to the Play Billing library so a web layer can list subscription
 * offers, buy or switch a subscription, and look up an owned one. load() builds a single
 * BillingClient whose purchasesUpdatedListener receives every purchase result, then connects it on
 * the main thread. getProducts() refills productDetailsMap, and purchase() can only buy products
 * found in the most recent response. purchase() stores its call's id in pendingPurchaseCallbackId,
 * and the listener later takes that id to resolve or reject the call. restorePurchases() and
 * getExistingSubscription() both report only the first owned subscription that the library
 * returns.
 */
package com.zendavex.v2.purchases

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Period
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

@CapacitorPlugin(name = "PlayBillingPlugin")
class PlayBillingPlugin : Plugin() {
  companion object {
    private const val TAG = "PlayBillingPlugin"
  }

  /**
   * Null until load() builds it. Every plugin method that uses it with !! first goes through
   * ensureInitialized, so a failed build rejects the call instead of throwing.
   */
  private var billingClient: BillingClient? = null

  // productId -> ProductDetails
  private val productDetailsMap: MutableMap<String, ProductDetails> = mutableMapOf()

  // We only support one in-flight purchase callbackId at a time
  private var pendingPurchaseCallbackId: String? = null

  /**
   * Runs when the plugin loads and again from ensureInitialized if the client is still null. Any
   * build error is only logged, which leaves billingClient null.
   */
  override fun load() {
    super.load()
    // Initialize the BillingClient and start connecting to the billing service
    try {
      val params = PendingPurchasesParams.newBuilder()
        .enableOneTimeProducts()
        .build()
      // The listener set here is the only place purchase outcomes arrive. Auto reconnection is
      // enabled, so the disconnect callback in startBillingConnection only logs.
      billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(params)
        .enableAutoServiceReconnection()
        .build()
      startBillingConnection()
    } catch (e: Exception) {
      Log.e(TAG, "Error initializing billing client", e)
    }
  }

  override fun handleOnDestroy() {
    try {
      // Errors from ending the connection are swallowed so that super.handleOnDestroy() still
      // runs.
      billingClient?.endConnection()
    } catch (_: Exception) {
      // no-op
    }
    super.handleOnDestroy()
  }

  @PluginMethod
  fun getProducts(call: PluginCall) {
    // ensureInitialized returns null only after it has rejected the call, so `?: return` just
    // stops here.
    ensureInitialized(call) ?: return

    val requestedProducts = parseRequestedProducts(call) ?: return
    val productList = mutableListOf<QueryProductDetailsParams.Product>()
    val seenProductIds = linkedSetOf<String>()
    for (requestedProduct in requestedProducts) {
      // The query deduplicates by product id. For example, requests for "pro/monthly" and
      // "pro/yearly" query "pro" once, and both requests are matched again later through
      // requestedByProductId.
      if (!seenProductIds.add(requestedProduct.productId)) continue
      productList += QueryProductDetailsParams.Product.newBuilder()
        .setProductId(requestedProduct.productId)
        .setProductType(BillingClient.ProductType.SUBS)
        .build()
    }

    val params = QueryProductDetailsParams.newBuilder()
      .setProductList(productList)
      .build()

    billingClient!!.queryProductDetailsAsync(params) { billingResult, details ->
      if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        Log.e(TAG, "Failed to query products: ${billingResult.debugMessage}")
        call.reject("Failed to fetch products: ${billingResult.debugMessage}")
        return@queryProductDetailsAsync
      }

      val products = JSArray()

      // Clear cache and store fresh details
      productDetailsMap.clear()
      // groupBy keeps the request order within each product, so results for one product come out
      // in the order they were requested.
      val requestedByProductId = requestedProducts.groupBy { it.productId }

      for (detail in details.productDetailsList) {
        val productId = detail.productId
        // The cache is filled before the request matching, so purchase() can use any returned
        // product.
        productDetailsMap[productId] = detail

        val matchingRequests = requestedByProductId[productId].orEmpty()
        if (matchingRequests.isEmpty()) continue

        val offersByBasePlanId = detail.subscriptionOfferDetails.orEmpty().groupBy { it.basePlanId }
        for (requestedProduct in matchingRequests) {
          // A request whose base plan has no offers is dropped with no error, so the products
          // array can be shorter than the request list.
          val offer = findRequestedOffer(
            offersForBasePlan = offersByBasePlanId[requestedProduct.basePlanId].orEmpty(),
            requestedOfferId = requestedProduct.offerId,
          ) ?: continue

          // The price shown is the recurring paid phase rather than any free trial. The store's
          // formatted string is used first, and a locale-formatted amount is the fallback.
          val displayPhase = getDisplayPricingPhase(offer)
          val priceAmountMicros = displayPhase?.priceAmountMicros
          val currencyCode = displayPhase?.priceCurrencyCode
          val priceString =
            displayPhase?.formattedPrice ?: tryFormatPrice(priceAmountMicros, currencyCode)

          val productObj = JSObject()
          productObj.put("productId", detail.productId)
          productObj.put("basePlanId", requestedProduct.basePlanId)
          productObj.put("title", detail.name)
          productObj.put("description", detail.description)
          // Micros are millionths of the currency unit, so 9_990_000 gives 9.99. The key is left
          // out when there is no phase.
          priceAmountMicros?.let { productObj.put("price", it.toDouble() / 1_000_000.0) }
          productObj.put("priceString", priceString ?: "")
          productObj.put("currencyCode", currencyCode ?: "")
          productObj.put("currencySymbol", currencySymbolFor(currencyCode))
          productObj.put("countryCode", "")

          val trialLengthDays = getFreeTrialLengthDays(offer)
          // Eligibility only means the offer has a zero-price phase. trialLengthDays is omitted
          // when the length can't be expressed in days.
          productObj.put("trialEligible", hasFreeTrialPhase(offer))
          trialLengthDays?.let { productObj.put("trialLengthDays", it) }

          products.put(productObj)
        }
      }

      val result = JSObject()
      result.put("products", products)
      call.resolve(result)
    }
  }

  /**
   * Validates the arguments, selects the offer the same way getProducts does, then launches the
   * billing flow. The call stays open until purchasesUpdatedListener settles it, unless the launch
   * fails right away.
   */
  @PluginMethod
  fun purchase(call: PluginCall) {
    ensureInitialized(call) ?: return

    val productId = call.getString("productId")
    if (productId == null) {
      Log.e(TAG, "Purchase failed: Product ID is required")
      call.reject("Product ID is required")
      return
    }
    val basePlanId = call.getString("basePlanId")
    if (basePlanId == null) {
      Log.e(TAG, "Purchase failed: Base plan ID is required")
      call.reject("Base plan ID is required")
      return
    }
    val offerId = call.getString("offerId")
    val obfuscatedAccountId = call.getString("obfuscatedAccountId")
    val oldPurchaseToken = call.getString("oldPurchaseToken")
    val replacementModeString = call.getString("replacementMode")

    // Only products from the last successful getProducts response are present, because that method
    // clears the map each time.
    val productDetails = productDetailsMap[productId]
    if (productDetails == null) {
      Log.e(TAG, "Product not found in productDetailsMap: $productId")
      call.reject("Product not found. Call getProducts() first.")
      return
    }

    val activity = getActivity()
    if (activity == null) {
      Log.e(TAG, "No active activity to launch billing flow")
      call.reject("No active activity to launch billing flow")
      return
    }

    val productDetailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(productDetails)
    val offers = productDetails.subscriptionOfferDetails.orEmpty()
    val offersByBasePlanId = offers.groupBy { it.basePlanId }
    val offersForBasePlan = offersByBasePlanId[basePlanId].orEmpty()
    // With no offerId, this prefers the base-plan offer. With an unknown offerId, it falls back to
    // the base-plan offer or to null.
    val offer = findRequestedOffer(offersForBasePlan, offerId)
    val debugEvent = createPurchaseDebugEvent(
      productId = productId,
      basePlanId = basePlanId,
      requestedOfferId = offerId,
      selectedOffer = offer,
      offersForBasePlan = offersForBasePlan,
      replacementMode = replacementModeString,
      oldPurchaseToken = oldPurchaseToken,
    )
    // The purchaseDebug event is sent on both the reject path and the launch path, so listeners
    // can see which offer was chosen or why none was.
    if (offer == null) {
      notifyListeners("purchaseDebug", debugEvent)
      val message = if (offerId.isNullOrBlank()) {
        "No offer found for basePlanId: $basePlanId"
      } else {
        "Requested offer $offerId not found for basePlanId: $basePlanId"
      }
      Log.e(TAG, "$message. Debug: $debugEvent")
      call.reject(message)
      return
    }
    notifyListeners("purchaseDebug", debugEvent)
    Log.i(TAG, "Launching billing flow. Debug: $debugEvent")
    productDetailsBuilder.setOfferToken(offer.offerToken)

    val billingFlowBuilder = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(listOf(productDetailsBuilder.build()))

    if (!obfuscatedAccountId.isNullOrBlank()) {
      billingFlowBuilder.setObfuscatedAccountId(obfuscatedAccountId)
    }

    // Passing an old token turns this into a plan change. A missing or unrecognised
    // replacementMode string falls back to CHARGE_FULL_PRICE.
    if (!oldPurchaseToken.isNullOrBlank()) {
      val replacementMode = when (replacementModeString) {
        "CHARGE_PRORATED_PRICE" -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
        "DEFERRED" -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
        "CHARGE_FULL_PRICE" -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
        else -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
      }

      val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
        .setOldPurchaseToken(oldPurchaseToken)
        .setSubscriptionReplacementMode(replacementMode)
        .build()
      billingFlowBuilder.setSubscriptionUpdateParams(updateParams)
    }

    val flowParams = billingFlowBuilder.build()

    // Save the call so we can resolve/reject it in PurchasesUpdatedListener
    bridge.saveCall(call)
    // Only one slot exists, so a second purchase started before the first finishes overwrites this
    // id. The earlier saved call then never reaches the listener.
    pendingPurchaseCallbackId = call.callbackId

    // The flow is launched on the UI thread. Only an immediate failure is handled here; all other
    // outcomes arrive in purchasesUpdatedListener.
    activity.runOnUiThread {
      val result = billingClient!!.launchBillingFlow(activity, flowParams)
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        // If launch failed immediately, release the saved call and return an error
        if (pendingPurchaseCallbackId != null) {
          // The saved call is released before rejecting, so the listener won't find a stale
          // callback id if another update arrives.
          bridge.releaseCall(call)
          pendingPurchaseCallbackId = null
        }
        Log.e(TAG, "Failed to launch billing flow: ${result.debugMessage}")
        call.reject("Failed to launch billing flow: ${result.debugMessage}")
      }
    }
  }

  /**
   * Never rejects. A billing error resolves with success false, and no owned subscription resolves
   * with success true and data null.
   */
  @PluginMethod
  fun restorePurchases(call: PluginCall) {
    ensureInitialized(call) ?: return

    queryFirstSubscriptionPurchase { result, purchase ->
      val obj = JSObject()
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        obj.put("success", false)
        obj.put("data", JSONObject.NULL)
        call.resolve(obj)
        return@queryFirstSubscriptionPurchase
      }

      obj.put("success", true)
      if (purchase == null) {
        obj.put("data", JSONObject.NULL)
      } else {
        val data = JSObject()
        data.put("purchaseToken", purchase.purchaseToken)
        obj.put("data", data)
      }
      call.resolve(obj)
    }
  }

  /**
   * Unlike restorePurchases, a billing error rejects the call here, and no owned subscription
   * resolves with success false.
   */
  @PluginMethod
  fun getExistingSubscription(call: PluginCall) {
    ensureInitialized(call) ?: return

    queryFirstSubscriptionPurchase { result, purchase ->
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        call.reject("Failed to query purchases: ${result.debugMessage}")
        return@queryFirstSubscriptionPurchase
      }

      if (purchase == null) {
        val obj = JSObject()
        obj.put("success", false)
        call.resolve(obj)
        return@queryFirstSubscriptionPurchase
      }

      val obj = JSObject()
      obj.put("success", true)
      obj.put("purchaseToken", purchase.purchaseToken)
      // purchaseTime is epoch milliseconds and is passed through unconverted.
      obj.put("purchaseDate", purchase.purchaseTime)
      val obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId
      obj.put("obfuscatedAccountId", obfuscatedAccountId ?: "")
      call.resolve(obj)
    }
  }

  /**
   * Does not need the billing client. It opens the store's subscription page for this app's
   * package. The flag is needed because context may not be an Activity.
   */
  @PluginMethod
  fun manageSubscriptions(call: PluginCall) {
    try {
      val pkg = context.packageName
      val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=$pkg")
      val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      call.resolve()
      return
    } catch (e: Exception) {
      call.reject("Failed to open subscription management: ${e.message}")
      return
    }
  }

  /**
   * Returns Boolean? only so callers can write `?: return`. null means the call has already been
   * rejected.
   */
  private fun ensureInitialized(call: PluginCall): Boolean? {
    if (billingClient == null) {
      // Auto-init in case load() didn't run for some reason
      load()
    }
    if (billingClient == null) {
      call.reject("BillingClient is not ready yet")
      return null
    }
    return true
  }

  private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
    val savedCall: PluginCall? = pendingPurchaseCallbackId?.let { bridge.getSavedCall(it) }
    pendingPurchaseCallbackId = null
    savedCall?.let { bridge.releaseCall(it) }

    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        if (!purchases.isNullOrEmpty()) {
          purchases.forEachIndexed { index, purchase ->
            // Resolve only the currently pending call (the invoking purchase request).
            if (index == 0 && savedCall != null) {
              val obj = JSObject()
              obj.put("purchaseToken", purchase.purchaseToken)
              obj.put("purchaseDate", purchase.purchaseTime)
              savedCall.resolve(obj)
            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
              // Otherwise, notify listeners for other state changes (e.g., deferred purchases).
              val obj = JSObject()
              obj.put("purchaseToken", purchase.purchaseToken)
              // The true flag tells the bridge to keep this event until a listener consumes it, so
              // purchases completed while no listener is attached are not lost.
              notifyListeners("purchaseUpdated", obj, true)
            }
          }
        } else {
          // The library reported OK but sent no purchases, so the saved call is rejected.
          savedCall?.reject("Purchase completed but no purchase data returned")
        }
      }
      BillingClient.BillingResponseCode.USER_CANCELED -> {
        savedCall?.reject("Purchase was cancelled by user")
      }
      else -> {
        savedCall?.reject("Purchase failed: ${result.debugMessage}")
      }
    }
  }

  /**
   * Example: 9_990_000 micros with "USD" becomes 9.99, formatted for the device locale. An unknown
   * currency code makes Currency.getInstance throw, and the method then returns null.
   */
  private fun tryFormatPrice(priceMicros: Long?, currencyCode: String?): String? {
    if (priceMicros == null || currencyCode.isNullOrBlank()) return null
    return try {
      val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
      formatter.currency = Currency.getInstance(currencyCode)
      val amount = BigDecimal(priceMicros).divide(BigDecimal(1_000_000))
      formatter.format(amount)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Returns the symbol in the default locale. Any missing or invalid code gives an empty string
   * instead of failing.
   */
  private fun currencySymbolFor(currencyCode: String?): String {
    if (currencyCode.isNullOrBlank()) return ""
    return try {
      Currency.getInstance(currencyCode).symbol
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Parses every entry before any query runs. The first malformed entry rejects the whole call and
   * returns null.
   */
  private fun parseRequestedProducts(call: PluginCall): List<RequestedProduct>? {
    val productArray = call.getArray("products") ?: run {
      call.reject("Missing products")
      return null
    }

    val parsed = mutableListOf<RequestedProduct>()
    for (i in 0 until productArray.length()) {
      val payload = productArray.optJSONObject(i) ?: run {
        call.reject("Invalid products[$i]: expected object")
        return null
      }
      // optString returns an empty string for a missing key, so the blank checks below treat
      // absent and empty fields the same.
      val productId = payload.optString("productId")
      val basePlanId = payload.optString("basePlanId")
      val offerId = payload.optString("offerId")
      if (productId.isNullOrBlank() || basePlanId.isNullOrBlank()) {
        call.reject("Invalid products[$i]: productId and basePlanId are required")
        return null
      }
      parsed += RequestedProduct(
        productId = productId,
        basePlanId = basePlanId,
        offerId = offerId.takeIf { it.isNotBlank() },
      )
    }
    return parsed
  }

  /**
   * Example: offers [base, "intro"]. The id "intro" returns intro; the id "promo" returns base; no
   * id returns base. When there is no base-plan offer, an unknown id returns null, but no id
   * returns the first offer.
   */
  private fun findRequestedOffer(
    offersForBasePlan: List<ProductDetails.SubscriptionOfferDetails>,
    requestedOfferId: String?,
  ): ProductDetails.SubscriptionOfferDetails? {
    if (offersForBasePlan.isEmpty()) return null
    if (!requestedOfferId.isNullOrBlank()) {
      offersForBasePlan.firstOrNull { it.offerId == requestedOfferId }?.let { return it }
      // If the requested offerId is not found, fall back to the base-plan offer.
      return offersForBasePlan.firstOrNull { it.offerId == null }
    }
    return offersForBasePlan.firstOrNull { it.offerId == null } ?: offersForBasePlan.first()
  }

  private fun createPurchaseDebugEvent(
    productId: String,
    basePlanId: String,
    requestedOfferId: String?,
    selectedOffer: ProductDetails.SubscriptionOfferDetails?,
    offersForBasePlan: List<ProductDetails.SubscriptionOfferDetails>,
    replacementMode: String?,
    oldPurchaseToken: String?,
  ): JSObject {
    val offerIds = JSArray()
    offersForBasePlan.forEach { offer ->
      offerIds.put(offer.offerId ?: "<base-plan>")
    }

    val selectedOfferId = selectedOffer?.offerId ?: "<base-plan>"
    // The branches are checked in order. "fallback_other_offer" only occurs when no id was
    // requested and findRequestedOffer fell back to the first offer, but the blank check above
    // catches that case first.
    val selectionReason = when {
      selectedOffer == null -> "no_matching_offer"
      requestedOfferId.isNullOrBlank() -> "default_offer"
      selectedOffer.offerId == requestedOfferId -> "exact_offer"
      selectedOffer.offerId == null -> "fallback_base_plan"
      else -> "fallback_other_offer"
    }

    val debug = JSObject()
    debug.put("productId", productId)
    debug.put("basePlanId", basePlanId)
    debug.put("requestedOfferId", requestedOfferId ?: "<none>")
    debug.put("selectedOfferId", selectedOfferId)
    debug.put("selectionReason", selectionReason)
    debug.put("availableOfferIds", offerIds)
    debug.put("replacementMode", replacementMode ?: "<none>")
    debug.put("hasOldPurchaseToken", !oldPurchaseToken.isNullOrBlank())
    return debug
  }

  private fun getDisplayPricingPhase(
    offer: ProductDetails.SubscriptionOfferDetails,
  ): ProductDetails.PricingPhase? {
    val phases = offer.pricingPhases?.pricingPhaseList.orEmpty()
    // Example: phases [free P1W, 4.99 P1M, 9.99 P1M] pick the 9.99 phase. If every phase is free,
    // the last phase is used.
    return phases.lastOrNull { it.priceAmountMicros > 0L } ?: phases.lastOrNull()
  }

  /**
   * Adds up the days of every zero-price phase. Any phase whose period isn't expressible in days
   * makes the whole result null.
   */
  private fun getFreeTrialLengthDays(
    offer: ProductDetails.SubscriptionOfferDetails,
  ): Int? {
    val phases = offer.pricingPhases?.pricingPhaseList.orEmpty()
    val trialPhases = phases.filter { it.priceAmountMicros == 0L }
    if (trialPhases.isEmpty()) return null

    var totalDays = 0
    for (phase in trialPhases) {
      val phaseDays = billingPeriodDays(phase.billingPeriod) ?: return null
      // A count of zero or less is treated as one cycle. Example: a P1W free phase with 2 cycles
      // gives 7 × 2 = 14 days.
      val cycleCount = phase.billingCycleCount.takeIf { it > 0 } ?: 1
      totalDays += phaseDays * cycleCount
    }
    return totalDays.takeIf { it > 0 }
  }

  private fun hasFreeTrialPhase(offer: ProductDetails.SubscriptionOfferDetails): Boolean {
    val phases = offer.pricingPhases?.pricingPhaseList.orEmpty()
    return phases.any { it.priceAmountMicros == 0L }
  }

  /**
   * java.time.Period turns weeks into days, so "P1W" gives 7. Any year or month part returns null,
   * because months have no fixed length in days. Parse errors also return null.
   */
  private fun billingPeriodDays(billingPeriod: String?): Int? {
    if (billingPeriod.isNullOrBlank()) return null
    return try {
      val period = Period.parse(billingPeriod)
      if (period.years != 0 || period.months != 0) {
        null
      } else {
        period.days
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Connects on the main thread, using the activity when there is one and the main looper
   * otherwise. A setup failure is only logged, and later billing calls then return their own error
   * codes.
   */
  private fun startBillingConnection() {
    val client = billingClient ?: return
    val startTask = Runnable {
      client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing setup failed: ${result.debugMessage}")
          }
        }

        override fun onBillingServiceDisconnected() {
          Log.w(TAG, "Billing service disconnected")
        }
      })
    }

    val currentActivity = getActivity()
    if (currentActivity != null) {
      currentActivity.runOnUiThread(startTask)
    } else {
      Handler(Looper.getMainLooper()).post(startTask)
    }
  }

  /**
   * Queries owned subscriptions and passes only the first one, or null, to the callback. Callers
   * must have passed ensureInitialized because the client is dereferenced with !!.
   */
  private fun queryFirstSubscriptionPurchase(
    callback: (BillingResult, Purchase?) -> Unit,
  ) {
    val params = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build()
    billingClient!!.queryPurchasesAsync(params) { result, purchases ->
      callback(result, purchases.firstOrNull())
    }
  }

  /**
   * One parsed entry from getProducts' products array. offerId is null when none was requested or
   * it was blank.
   */
  private data class RequestedProduct(
    val productId: String,
    val basePlanId: String,
    val offerId: String?,
  )
}
