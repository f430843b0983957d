/*
 * Wraps Google Play Billing for a Flutter method channel: it connects the billing client, queries
 * product details, launches purchases and settles completed purchases. A payment starts in
 * startPay, which refreshes the product's details, launches the billing flow and stores the
 * channel result in pendingPayment. onPurchasesUpdated later sends each purchase through
 * processPurchase, which asks Dart over the channel to verify it, then acknowledges or consumes it
 * and answers the stored result once through finishPendingPayment. Connection callbacks are queued
 * while a connection attempt runs, fetched product details are cached for later lookups, and
 * tokens being settled are tracked so one purchase is not verified twice. Every reply to Flutter
 * is a map with isSuccess and msg, plus resCode on failure.
 */
package com.ralnetra.frog_pay_plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dalvenix.core.log.L
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both billing listeners itself, so connection results and purchase updates arrive on
 * this object. activityProvider and channelProvider are read at the moment of use, so a null from
 * either is handled per call rather than at construction.
 */
internal class GooglePlayBillingManager(
    context: Context,
    private val activityProvider: () -> Activity?,
    private val channelProvider: () -> MethodChannel?
) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * The single in-flight payment. productType is used instead of inference when a purchase
     * matches productId, offerId chooses the price reported on success, and result is the Flutter
     * reply, answered once.
     */
    private data class PendingPayment(
        val productId: String,
        val productType: String,
        val offerId: String?,
        val result: MethodChannel.Result
    )

    /**
     * Built with this object as the purchases listener. Pending purchases are enabled for one-time
     * products only, so a PENDING state can reach processPurchase.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Keyed by product id and filled by every successful details query. startPay,
     * completePaymentSuccess and inferProductType read it; only startPay removes an entry, for the
     * product being bought.
     */
    private val productCache = mutableMapOf<String, ProductDetails>()
    /**
     * Used only to schedule delayed product-query retries.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Callers waiting on the current connection attempt; the whole list is drained in one pass
     * when setup finishes or the service disconnects.
     */
    private val connectionCallbacks = mutableListOf<(BillingResult) -> Unit>()
    /**
     * Tokens from the start of verification until acknowledge or consume returns; a token is also
     * removed when verification fails, so a later restore can try that purchase again.
     */
    private val processingPurchaseTokens = mutableSetOf<String>()
    /**
     * Only reported back through configuredProducts; it is never used to query the store.
     */
    private var configuredProductIds: List<String> = emptyList()
    /**
     * True from startConnection until a setup or disconnect callback, so that queued callers do
     * not start a second connection.
     */
    private var connecting = false
    /**
     * Covers the gap while startPay's product query runs and before pendingPayment is set;
     * together with pendingPayment it blocks overlapping payments.
     */
    private var paymentStarting = false
    private var pendingPayment: PendingPayment? = null

    /**
     * Blank ids are dropped and duplicates removed in first-seen order, e.g. ["a", "", "b", "a"]
     * becomes ["a", "b"].
     */
    fun setConfiguredProductIds(productIds: List<String>) {
        configuredProductIds = productIds
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Each id becomes a one-key map under productIdentifier, the same key productDetailsMaps
     * fills.
     */
    fun configuredProducts(): List<Map<String, String>> {
        return configuredProductIds.map { productId ->
            mapOf("productIdentifier" to productId)
        }
    }

    /**
     * Answers at once with a synthetic OK when the client is ready. Otherwise the callback is
     * queued; only the first caller starts the connection, and later callers join the queue and
     * all receive the same setup result.
     */
    fun connect(callback: (BillingResult) -> Unit) {
        if (billingClient.isReady) {
            logInfo("connect", "already_ready")
            callback(okResult())
            return
        }

        connectionCallbacks.add(callback)
        if (connecting) {
            logInfo("connect", "join_pending callbacks=${connectionCallbacks.size}")
            return
        }
        connecting = true
        logInfo("connect", "start")
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        logResult("connect_finished", billingResult)
        connecting = false
        // The queue is copied and cleared before the callbacks run, so a callback that calls
        // connect again queues for a new attempt instead of being run or dropped in this pass.
        val callbacks = connectionCallbacks.toList()
        connectionCallbacks.clear()
        callbacks.forEach { it(billingResult) }
    }

    override fun onBillingServiceDisconnected() {
        logError("service_disconnected", "pendingCallbacks=${connectionCallbacks.size}")
        connecting = false
        // Only callers still waiting receive a synthetic SERVICE_DISCONNECTED; with an empty queue
        // a disconnect only resets the flag.
        if (connectionCallbacks.isNotEmpty()) {
            val result = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("Google Play Billing service disconnected")
                .build()
            val callbacks = connectionCallbacks.toList()
            connectionCallbacks.clear()
            callbacks.forEach { it(result) }
        }
    }

    /**
     * Normalises ids the same way as setConfiguredProductIds. An empty list answers OK with no
     * products and never connects; a failed connection is passed through with an empty list.
     */
    fun queryProductDetails(
        productIds: List<String>,
        callback: (BillingResult, List<Map<String, String>>) -> Unit
    ) {
        val normalizedProductIds = productIds
            .filter { it.isNotBlank() }
            .distinct()
        logInfo("query_products", "start ids=$normalizedProductIds")
        if (normalizedProductIds.isEmpty()) {
            callback(okResult(), emptyList())
            return
        }
        connect { connectionResult ->
            if (connectionResult.responseCode != BillingClient.BillingResponseCode.OK) {
                logResult("query_products_connect_failed", connectionResult, "ids=$normalizedProductIds")
                callback(connectionResult, emptyList())
                return@connect
            }
            queryConnectedProducts(normalizedProductIds, callback)
        }
    }

    /**
     * Queries every id as both INAPP and SUBS, because an id's type is not known beforehand. Ids
     * are sent in chunks of MAX_PRODUCTS_PER_QUERY, one request at a time; e.g. 25 ids give four
     * batches: INAPP 20, INAPP 5, SUBS 20, SUBS 5. An id not sold under a type is just absent from
     * that batch's result.
     */
    private fun queryConnectedProducts(
        productIds: List<String>,
        callback: (BillingResult, List<Map<String, String>>) -> Unit
    ) {
        val resolvedProducts = mutableMapOf<String, ProductDetails>()
        val batches = PRODUCT_TYPES.flatMap { type ->
            productIds.chunked(MAX_PRODUCTS_PER_QUERY).map { batch -> type to batch }
        }
        // completedRequests counts batches that returned OK, even with zero products; firstFailure
        // keeps only the earliest failure.
        var completedRequests = 0
        var firstFailure: BillingResult? = null

        // Fails when no batch succeeded, or when one failed and nothing was found, reporting the
        // earliest failure or else a generic ERROR. A partial failure that still found products
        // reports OK, and all-OK batches that found nothing report OK with an empty list.
        fun finish() {
            if (completedRequests == 0 || resolvedProducts.isEmpty() && firstFailure != null) {
                callback(
                    firstFailure ?: errorResult(
                        BillingClient.BillingResponseCode.ERROR,
                        "Unable to query Google Play products"
                    ),
                    emptyList()
                )
                return
            }
            // Output follows the caller's id order, not response order. An id returned under both
            // types keeps the SUBS details, because SUBS batches run later and overwrite.
            val orderedProducts = productIds.mapNotNull { resolvedProducts[it] }
            callback(
                okResult(),
                orderedProducts.flatMap(::productDetailsMaps)
            )
        }

        // Each batch is started from the previous batch's callback, so requests never overlap.
        // retry counts attempts on the current batch and resets to 0 for the next one.
        fun queryAt(index: Int, retry: Int) {
            if (index == batches.size) {
                finish()
                return
            }

            val (productType, batch) = batches[index]
            val products = batch.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build()
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()

            billingClient.queryProductDetailsAsync(params) { billingResult, queryResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    logInfo(
                        "query_products_result",
                        "type=$productType ids=$batch count=${queryResult.productDetailsList.size} retry=$retry"
                    )
                    completedRequests += 1
                    queryResult.productDetailsList.forEach { details ->
                        resolvedProducts[details.productId] = details
                        // Caching here is what lets startPay find the fresh details after this
                        // query.
                        productCache[details.productId] = details
                    }
                    queryAt(index + 1, 0)
                } else if (retry < MAX_QUERY_RETRIES && billingResult.isRetryableQueryError()) {
                    // A retryable failure gets MAX_QUERY_RETRIES further attempt after
                    // QUERY_RETRY_DELAY_MS; if that attempt also fails, it takes the failure
                    // branch below.
                    logResult(
                        "query_products_retry",
                        billingResult,
                        "type=$productType ids=$batch retry=$retry"
                    )
                    mainHandler.postDelayed(
                        { queryAt(index, retry + 1) },
                        QUERY_RETRY_DELAY_MS
                    )
                } else {
                    logResult(
                        "query_products_failed",
                        billingResult,
                        "type=$productType ids=$batch retry=$retry"
                    )
                    // Later failures are not recorded, but every remaining batch is still queried.
                    if (firstFailure == null) {
                        firstFailure = billingResult
                    }
                    queryAt(index + 1, 0)
                }
            }
        }

        queryAt(0, 0)
    }

    /**
     * Only these transient codes are retried; codes such as ITEM_UNAVAILABLE or DEVELOPER_ERROR
     * fail the batch at once.
     */
    private fun BillingResult.isRetryableQueryError(): Boolean {
        return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
            responseCode == BillingClient.BillingResponseCode.ERROR ||
            responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR
    }

    /**
     * Rejects with resCode 6 while another payment is starting or awaiting its result. The
     * product's cached details are dropped first so only the query that follows can supply them; a
     * product still missing after an OK query is answered with resCode 4.
     */
    fun startPay(
        productId: String,
        accountId: String?,
        offerId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?,
        result: MethodChannel.Result
    ) {
        logInfo("start_pay", "productId=$productId offerId=${offerId.orEmpty()} update=${subscriptionUpdate != null}")
        if (paymentStarting || pendingPayment != null) {
            logError("start_pay_rejected", "productId=$productId reason=payment_in_progress")
            result.success(failureMap(BillingClient.BillingResponseCode.ERROR, "Payment in progress"))
            return
        }
        paymentStarting = true
        // Without this, a stale cache entry could launch a product that the store no longer
        // returns.
        productCache.remove(productId)

        // The query's map output is ignored; the fresh ProductDetails is read back from
        // productCache.
        queryProductDetails(listOf(productId)) { billingResult, _ ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                logResult("start_pay_query_failed", billingResult, "productId=$productId")
                paymentStarting = false
                result.success(failureMap(billingResult.responseCode, billingResult.debugMessage))
                return@queryProductDetails
            }

            val productDetails = productCache[productId]
            if (productDetails == null) {
                logError("start_pay_product_unavailable", "productId=$productId")
                paymentStarting = false
                result.success(failureMap(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Product is unavailable: $productId"))
                return@queryProductDetails
            }

            launchBillingFlow(productDetails, accountId, offerId, subscriptionUpdate, result)
        }
    }

    /**
     * Needs a live Activity. A subscription needs a resolvable offer token; a one-time product
     * attaches its offer token only when it is non-blank. Every early exit clears paymentStarting
     * and replies directly, because pendingPayment is not yet set.
     */
    private fun launchBillingFlow(
        productDetails: ProductDetails,
        accountId: String?,
        requestedOfferId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?,
        result: MethodChannel.Result
    ) {
        val activity = activityProvider()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            logError("launch_failed", "productId=${productDetails.productId} reason=no_foreground_activity")
            paymentStarting = false
            result.success(failureMap(BillingClient.BillingResponseCode.ERROR, "No foreground Activity is available"))
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        if (productDetails.productType == BillingClient.ProductType.SUBS) {
            val offer = selectSubscriptionOffer(productDetails, requestedOfferId)
            if (offer == null) {
                logError(
                    "launch_failed",
                    "productId=${productDetails.productId} offerId=${requestedOfferId.orEmpty()} reason=offer_unavailable"
                )
                paymentStarting = false
                result.success(failureMap(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Subscription offer is unavailable: ${requestedOfferId.orEmpty()}"))
                return
            }
            productParams.setOfferToken(offer.offerToken)
        } else {
            productDetails.oneTimePurchaseOfferDetails
                ?.offerToken
                ?.takeIf { it.isNotBlank() }
                ?.let(productParams::setOfferToken)
        }

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))

        // The account id is attached only when it is non-blank.
        if (!accountId.isNullOrBlank()) {
            flowParams.setObfuscatedAccountId(accountId)
        }
        subscriptionUpdate?.let(flowParams::setSubscriptionUpdateParams)

        // Must be set before launching: onPurchasesUpdated matches purchases against it and
        // answers through it.
        pendingPayment = PendingPayment(
            productId = productDetails.productId,
            productType = productDetails.productType,
            offerId = requestedOfferId,
            result = result
        )

        // Safe to clear here, since pendingPayment now blocks new payments on its own.
        paymentStarting = false
        val flowResult = try {
            logInfo(
                "launch_flow",
                "productId=${productDetails.productId} type=${productDetails.productType} offerId=${requestedOfferId.orEmpty()}"
            )
            billingClient.launchBillingFlow(activity, flowParams.build())
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException is turned into DEVELOPER_ERROR so it takes the same
            // failure path as a non-OK launch result.
            L.error(TAG, "Invalid Google Play billing parameters", e)
            BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .setDebugMessage(e.message.orEmpty())
                .build()
        }

        // OK only means the purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logResult("launch_flow_failed", flowResult, "productId=${productDetails.productId}")
            finishPendingPayment(failureMap(flowResult.responseCode, flowResult.debugMessage))
        }
    }

    /**
     * A non-OK code, including USER_CANCELED, or an empty list fails the pending payment if there
     * is one. Every returned purchase is processed, but only one containing the expected product
     * id may answer the pending payment; the others are verified and settled without a reply.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        logResult(
            "purchases_updated",
            billingResult,
            "purchaseCount=${purchases?.size ?: 0} expectedProductId=${pendingPayment?.productId.orEmpty()}"
        )
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            finishPendingPayment(failureMap(billingResult.responseCode, billingResult.debugMessage))
            return
        }
        if (purchases.isNullOrEmpty()) {
            finishPendingPayment(failureMap(BillingClient.BillingResponseCode.ERROR, "No purchase was returned"))
            return
        }

        val expectedProductId = pendingPayment?.productId
        purchases.forEach { purchase ->
            val completesCurrentPayment = expectedProductId != null &&
                purchase.products.contains(expectedProductId)
            // A matching purchase uses the type recorded at launch; any other purchase falls back
            // to inferProductType.
            val productType = if (completesCurrentPayment) {
                pendingPayment?.productType ?: inferProductType(purchase)
            } else {
                inferProductType(purchase)
            }
            processPurchase(purchase, productType, completesCurrentPayment)
        }
    }

    /**
     * If the client is not ready, connects and calls itself again on success; a failed connection
     * ends the restore without any report. Owned purchases of both types go through
     * processPurchase with completesCurrentPayment false, so a restore never answers a pending
     * payment; the queried type is passed instead of being inferred.
     */
    fun restorePurchases() {
        if (!billingClient.isReady) {
            connect { connectionResult ->
                if (connectionResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    restorePurchases()
                }
            }
            return
        }

        PRODUCT_TYPES.forEach { productType ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    L.warn(
                        TAG,
                        "Failed to restore $productType purchases: ${billingResult.responseCode} ${billingResult.debugMessage}"
                    )
                    return@queryPurchasesAsync
                }
                purchases.forEach { purchase ->
                    processPurchase(
                        purchase = purchase,
                        productType = productType,
                        completesCurrentPayment = false
                    )
                }
            }
        }
    }

    /**
     * Only a PURCHASED purchase is verified and settled. PENDING and any other state reply only
     * when they complete the current payment.
     */
    private fun processPurchase(
        purchase: Purchase,
        productType: String,
        completesCurrentPayment: Boolean
    ) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> {
                logInfo("process_purchase", "state=pending products=${purchase.products}")
                if (completesCurrentPayment) {
                    // Code 0 is not one of userMessage's mapped codes, so the reply has isSuccess
                    // false, resCode 0 and msg purchase_pending.
                    finishPendingPayment(failureMap(0, "purchase_pending"))
                }
            }

            Purchase.PurchaseState.PURCHASED -> {
                // An acknowledged purchase is not verified or settled again; it only answers the
                // payment it matches.
                if (purchase.isAcknowledged) {
                    logInfo("process_purchase", "state=purchased acknowledged=true products=${purchase.products}")
                    if (completesCurrentPayment) {
                        completePaymentSuccess(purchase)
                    }
                    return
                }

                // add returns false when the token is already being handled, e.g. when the same
                // purchase arrives from both onPurchasesUpdated and restorePurchases.
                if (!processingPurchaseTokens.add(purchase.purchaseToken)) {
                    logInfo("process_purchase", "skip_duplicate tokenSuffix=${purchase.purchaseToken.tokenSuffix()}")
                    return
                }

                logInfo(
                    "verify_purchase",
                    "start products=${purchase.products} type=$productType tokenSuffix=${purchase.purchaseToken.tokenSuffix()}"
                )
                verifyPurchase(purchase, productType) { verified ->
                    logInfo(
                        "verify_purchase",
                        "complete verified=$verified products=${purchase.products} tokenSuffix=${purchase.purchaseToken.tokenSuffix()}"
                    )
                    // Releasing the token here lets a later restore retry this purchase.
                    if (!verified) {
                        processingPurchaseTokens.remove(purchase.purchaseToken)
                        if (completesCurrentPayment) {
                            finishPendingPayment(failureMap(BillingClient.BillingResponseCode.ERROR, "google_purchase_verification_failed"))
                        }
                        return@verifyPurchase
                    }
                    settlePurchase(purchase, productType, completesCurrentPayment)
                }
            }

            else -> {
                logError("process_purchase", "state=${purchase.purchaseState} products=${purchase.products}")
                if (completesCurrentPayment) {
                    finishPendingPayment(failureMap(BillingClient.BillingResponseCode.ERROR, "purchase_not_completed"))
                }
            }
        }
    }

    /**
     * Calls the Dart method verifyGooglePurchase with the purchase JSON, signature, package name,
     * token, product ids and type. Only a reply of exactly true counts as verified; a missing
     * channel, an error or notImplemented all give false. The callback runs when Dart replies, not
     * when invokeMethod returns.
     */
    private fun verifyPurchase(
        purchase: Purchase,
        productType: String,
        callback: (Boolean) -> Unit
    ) {
        val channel = channelProvider()
        if (channel == null) {
            logError("verify_purchase", "failed reason=method_channel_unavailable")
            callback(false)
            return
        }
        val arguments = hashMapOf<String, Any>(
            "purchaseData" to purchase.originalJson,
            "dataSignature" to purchase.signature,
            "packageName" to purchase.packageName,
            "purchaseToken" to purchase.purchaseToken,
            "productIds" to purchase.products,
            "productType" to productType
        )
        val tokenSuffix = purchase.purchaseToken.tokenSuffix()
        logInfo(
            "verify_purchase",
            "invoke_channel tokenSuffix=$tokenSuffix isMainThread=${Looper.getMainLooper() == Looper.myLooper()}"
        )
        try {
            channel.invokeMethod("verifyGooglePurchase", arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    callback(result == true)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    logError(
                        "verify_purchase",
                        "channel_error code=$errorCode message=$errorMessage"
                    )
                    callback(false)
                }

                override fun notImplemented() {
                    logError("verify_purchase", "failed reason=handler_not_configured")
                    callback(false)
                }
            })
            logInfo("verify_purchase", "invoke_channel_returned tokenSuffix=$tokenSuffix")
        } catch (error: Exception) {
            logError(
                "verify_purchase",
                "invoke_channel_exception tokenSuffix=$tokenSuffix ${error.stackTraceToString()}"
            )
            // Exceptions thrown by invokeMethod are logged with their stack trace and then
            // rethrown to the caller.
            throw error
        }
    }

    /**
     * Subscriptions are acknowledged and everything else is consumed, which lets a one-time
     * product be bought again. The token is released when either call returns, whatever the
     * result; only a matching purchase replies, with success on OK or with the billing code
     * otherwise.
     */
    private fun settlePurchase(
        purchase: Purchase,
        productType: String,
        completesCurrentPayment: Boolean
    ) {
        if (productType == BillingClient.ProductType.SUBS) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { acknowledgeResult ->
                logResult(
                    "acknowledge_purchase",
                    acknowledgeResult,
                    "products=${purchase.products} tokenSuffix=${purchase.purchaseToken.tokenSuffix()}"
                )
                processingPurchaseTokens.remove(purchase.purchaseToken)
                if (completesCurrentPayment) {
                    if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        completePaymentSuccess(purchase)
                    } else {
                        finishPendingPayment(
                            failureMap(acknowledgeResult.responseCode, acknowledgeResult.debugMessage)
                        )
                    }
                }
            }
            return
        }

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.consumeAsync(params) { consumeResult, _ ->
            logResult(
                "consume_purchase",
                consumeResult,
                "products=${purchase.products} tokenSuffix=${purchase.purchaseToken.tokenSuffix()}"
            )
            processingPurchaseTokens.remove(purchase.purchaseToken)
            if (completesCurrentPayment) {
                if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    completePaymentSuccess(purchase)
                } else {
                    finishPendingPayment(failureMap(consumeResult.responseCode, consumeResult.debugMessage))
                }
            }
        }
    }

    /**
     * The product id comes from the pending payment, else the purchase's first product, else an
     * empty string. INAPP details add the one-time price and currency; other cached details use
     * the subscription offer chosen by the pending offerId and report its first pricing phase.
     * Without cached details, only isSuccess, msg and productId are sent.
     */
    private fun completePaymentSuccess(purchase: Purchase) {
        val expectedProductId = pendingPayment?.productId
            ?: purchase.products.firstOrNull()
            ?: ""
        val productDetails = productCache[expectedProductId]
        val successMap = hashMapOf<String, Any?>(
            "isSuccess" to true,
            "msg" to "",
            "productId" to expectedProductId
        )

        if (productDetails?.productType == BillingClient.ProductType.INAPP) {
            productDetails.oneTimePurchaseOfferDetails?.also { offer ->
                successMap["price"] = offer.formattedPrice
                successMap["currency"] = offer.priceCurrencyCode
            }
        } else if (productDetails != null) {
            val offer = selectSubscriptionOffer(productDetails, pendingPayment?.offerId)
            offer?.pricingPhases?.pricingPhaseList?.firstOrNull()?.also { pricingPhase ->
                successMap["price"] = pricingPhase.formattedPrice
                successMap["currency"] = pricingPhase.priceCurrencyCode
            }
        }

        logInfo("payment_success", "productId=$expectedProductId tokenSuffix=${purchase.purchaseToken.tokenSuffix()}")
        finishPendingPayment(successMap)
    }

    /**
     * Does nothing when no payment is pending, so late or repeated outcomes are dropped. The field
     * is cleared before replying, so the same result is never answered twice and a new payment can
     * start.
     */
    private fun finishPendingPayment(value: Map<String, Any?>) {
        val payment = pendingPayment ?: return
        logInfo(
            "payment_complete",
            "productId=${payment.productId} success=${value["isSuccess"]} code=${value["resCode"]} msg=${value["msg"]}"
        )
        pendingPayment = null
        payment.result.success(value)
    }

    /**
     * Uses the cached type of the first product that has details. Otherwise any id containing
     * "vip", ignoring case, means SUBS and everything else means INAPP; e.g. an uncached
     * ["gold_VIP_month"] gives SUBS and an uncached ["coins_100"] gives INAPP.
     */
    private fun inferProductType(purchase: Purchase): String {
        purchase.products.firstNotNullOfOrNull { productId ->
            productCache[productId]?.productType
        }?.let { return it }

        if (purchase.products.any { productId ->
                productId.contains("vip", ignoreCase = true)
            }
        ) {
            return BillingClient.ProductType.SUBS
        }

        return BillingClient.ProductType.INAPP
    }

    /**
     * Builds flat string maps for Flutter, with basePlan and offerPlan holding JSON text. A
     * non-subscription gives one map with the one-time offer JSON and an empty offerPlan; a
     * subscription with no offers gives one map with an empty basePlan and offerPlan "[]".
     */
    private fun productDetailsMaps(details: ProductDetails): List<Map<String, String>> {
        // Insertion order is kept; name is repeated as localizedTitle and productId as
        // productIdentifier.
        val base = linkedMapOf(
            "name" to details.name,
            "localizedTitle" to details.name,
            "productType" to details.productType,
            "title" to details.title,
            "description" to details.description,
            "productId" to details.productId,
            "productIdentifier" to details.productId
        )

        if (details.productType != BillingClient.ProductType.SUBS) {
            return listOf(
                base.toMutableMap().apply {
                    put("basePlan", oneTimeOfferJson(details))
                    put("offerPlan", "")
                }
            )
        }

        val offers = details.subscriptionOfferDetails.orEmpty()
        if (offers.isEmpty()) {
            return listOf(
                base.toMutableMap().apply {
                    put("basePlan", "")
                    put("offerPlan", "[]")
                }
            )
        }

        // One entry per base plan; the plain base plan offer goes to "basePlan", its promotional offers to "offerPlan".
        return offers
            .groupBy { offer -> offer.basePlanId }
            .values
            .map { basePlanGroup ->
                val basePlan = basePlanGroup.firstOrNull { it.offerId.isNullOrBlank() }
                    ?: basePlanGroup.first()
                // basePlan is the group's offer without an offerId, or the group's first offer
                // when every offer has one. The array gets the other offers that have an offerId,
                // e.g. a group [plain, intro, trial] gives basePlan plain and offerPlan [intro,
                // trial].
                val offerPlans = JSONArray().apply {
                    basePlanGroup
                        .filter { it.offerToken != basePlan.offerToken && !it.offerId.isNullOrBlank() }
                        .forEach { offer -> put(subscriptionOfferObject(offer)) }
                }
                base.toMutableMap().apply {
                    put("basePlan", subscriptionOfferJson(basePlan))
                    put("offerPlan", offerPlans.toString())
                }
            }
    }

    /**
     * Shapes a one-time offer like a subscription offer with one pricing phase, so Flutter can
     * parse both the same way; basePlanId and billingPeriod are empty, and billingCycleCount and
     * recurrenceMode are 0. Returns an empty string when the product has no one-time offer.
     */
    private fun oneTimeOfferJson(details: ProductDetails): String {
        val offer = details.oneTimePurchaseOfferDetails ?: return ""
        val phase = JSONObject()
            .put("formattedPrice", offer.formattedPrice)
            .put("priceCurrencyCode", offer.priceCurrencyCode)
            .put("priceAmountMicros", offer.priceAmountMicros)
            .put("billingPeriod", "")
            .put("billingCycleCount", 0)
            .put("recurrenceMode", 0)

        return JSONObject()
            .put("offerId", offer.offerId ?: "")
            .put("basePlanId", "")
            .put("offerToken", offer.offerToken ?: "")
            .put("offerTags", JSONArray(offer.offerTags))
            .put("pricingPhaseList", JSONArray().put(phase))
            .toString()
    }

    private fun subscriptionOfferJson(offer: ProductDetails.SubscriptionOfferDetails): String {
        return subscriptionOfferObject(offer).toString()
    }

    /**
     * Lists every pricing phase in order. The object is used as-is for the offerPlan array and as
     * a string for basePlan.
     */
    private fun subscriptionOfferObject(
        offer: ProductDetails.SubscriptionOfferDetails
    ): JSONObject {
        val phases = JSONArray()
        offer.pricingPhases.pricingPhaseList.forEach { pricingPhase ->
            phases.put(
                JSONObject()
                    .put("formattedPrice", pricingPhase.formattedPrice)
                    .put("priceCurrencyCode", pricingPhase.priceCurrencyCode)
                    .put("priceAmountMicros", pricingPhase.priceAmountMicros)
                    .put("billingPeriod", pricingPhase.billingPeriod)
                    .put("billingCycleCount", pricingPhase.billingCycleCount)
                    .put("recurrenceMode", pricingPhase.recurrenceMode)
            )
        }

        return JSONObject()
            .put("offerId", offer.offerId ?: "")
            .put("basePlanId", offer.basePlanId)
            .put("offerToken", offer.offerToken)
            .put("offerTags", JSONArray(offer.offerTags))
            .put("pricingPhaseList", phases)
    }

    /**
     * With a requested id, tries an exact offerId match, then that base plan's own offer, then any
     * offer on that base plan. Otherwise, or with no match, returns the first offer without an
     * offerId, else the first offer; null only when there are no offers at all. E.g. "monthly"
     * with offers [monthly/intro, monthly/plain] returns monthly/plain.
     */
    private fun selectSubscriptionOffer(
        details: ProductDetails,
        requestedOfferId: String?
    ): ProductDetails.SubscriptionOfferDetails? {
        val offers = details.subscriptionOfferDetails.orEmpty()
        if (!requestedOfferId.isNullOrBlank()) {
            // The requested id may name an offer or a base plan.
            offers.firstOrNull { it.offerId == requestedOfferId }?.let { return it }
            offers.firstOrNull { it.basePlanId == requestedOfferId && it.offerId.isNullOrBlank() }
                ?.let { return it }
            offers.firstOrNull { it.basePlanId == requestedOfferId }?.let { return it }
        }
        return offers.firstOrNull { it.offerId.isNullOrBlank() } ?: offers.firstOrNull()
    }

    /**
     * Drops the pending payment without answering its result, clears queued connection callbacks
     * without calling them, and ends the client connection.
     */
    fun close() {
        logInfo("close", "billing_manager_closed pendingPayment=${pendingPayment != null}")
        paymentStarting = false
        pendingPayment = null
        connectionCallbacks.clear()
        processingPurchaseTokens.clear()
        billingClient.endConnection()
    }

    /**
     * resCode carries the raw billing code; msg is derived by userMessage.
     */
    fun failureMap(code: Int, debugMessage: String): Map<String, Any> {
        return mapOf(
            "isSuccess" to false,
            "msg" to userMessage(code, debugMessage),
            "resCode" to code
        )
    }

    /**
     * Known codes map to fixed short texts. Any other code uses the debug message, or
     * billing_error_<code> when that is blank, e.g. code 5 with an empty message gives
     * billing_error_5.
     */
    private fun userMessage(code: Int, debugMessage: String): String {
        return when (code) {
            BillingClient.BillingResponseCode.USER_CANCELED -> "取消支付"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "service_disconnected"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "service_timeout"
            BillingClient.BillingResponseCode.NETWORK_ERROR -> "network_error"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
            else -> debugMessage.ifBlank { "billing_error_$code" }
        }
    }

    /**
     * A synthetic OK with no debug message, used where no billing call is made.
     */
    private fun okResult(): BillingResult {
        return BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK)
            .build()
    }

    private fun errorResult(code: Int, message: String): BillingResult {
        return BillingResult.newBuilder()
            .setResponseCode(code)
            .setDebugMessage(message)
            .build()
    }

    /**
     * Only the last six characters of a token ever reach the logs.
     */
    private fun String.tokenSuffix(): String = takeLast(6)

    private fun logInfo(stage: String, message: String) {
        L.info(TAG, "[Pay][Android][$stage] $message")
    }

    private fun logError(stage: String, message: String) {
        L.error(TAG, "[Pay][Android][$stage] $message")
    }

    /**
     * OK results log as info and all others as error; trim drops the trailing space when context
     * is empty.
     */
    private fun logResult(stage: String, result: BillingResult, context: String = "") {
        val suffix = "code=${result.responseCode} debugMessage=${result.debugMessage} $context".trim()
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            logInfo(stage, suffix)
        } else {
            logError(stage, suffix)
        }
    }

    private companion object {
        const val TAG = "GooglePlayBilling"
        const val MAX_PRODUCTS_PER_QUERY = 20
        const val MAX_QUERY_RETRIES = 1
        const val QUERY_RETRY_DELAY_MS = 300L
        /**
         * INAPP comes before SUBS in both product queries and restores, so for an id returned
         * under both types the SUBS details are cached last.
         */
        val PRODUCT_TYPES = listOf(
            BillingClient.ProductType.INAPP,
            BillingClient.ProductType.SUBS
        )
    }
}
