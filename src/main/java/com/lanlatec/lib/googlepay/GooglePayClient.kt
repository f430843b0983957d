/*
 * Wraps the Play Billing client in one process-wide object that connects to the billing service,
 * fetches product details, launches purchase flows and reports results to a single registered
 * result listener. startPay stores the product, account, offer and subscription-update arguments,
 * makes sure the client is connected, and then launches a coroutine helper for the purchase.
 * Purchase results come back through ResponseCallback, which skips pending or already acknowledged
 * purchases and hands the rest, with signature and original JSON, to HandlePurchaseTask. The
 * fields retryCount, invalidDisConnectedCount and disconnectRetryCountComplete limit how many
 * times a dropped connection is retried. Some purchase errors set markNeedRetryPay, and the
 * lifecycle listener then retries the payment on the next activity resume. Product ids containing
 * "vip" are treated as subscriptions and all others as in-app products, both when querying and
 * when consuming.
 */
package com.lanlatec.lib.googlepay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.dalvenix.core.app.BaseApp
import com.dalvenix.core.log.L
import kotlin.LazyThreadSafetyMode
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pb.nano.UauthExt
import java.util.concurrent.ConcurrentHashMap

/**
 * Only the lazily created instance constructs this class. Its init builds the billing client and
 * registers an activity lifecycle listener, so the first access to instance has side effects on
 * the application.
 */
open class GooglePayClient private constructor() : IGooglePayInterface {

    companion object {
        const val TAG = "googlePay"
        /**
         * Response code used for failures that carry no BillingResult: connection retries that run
         * out, and a missing or dying activity in launcherRpcPay.
         */
        const val CODE_UNKOWN = -999999

        /**
         * SYNCHRONIZED lazy means that when several threads touch instance first at the same time,
         * only one client is built and the lifecycle listener is registered once.
         */
        val instance: GooglePayClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GooglePayClient()
        }

        /**
         * Set on the billing client as the purchase-update listener and also passed to each
         * queryPurchasesAsync call. It holds no state and reaches shared state only through
         * instance, so a fresh object per query acts the same as the shared one.
         */
        class ResponseCallback : PurchasesResponseListener, PurchasesUpdatedListener {
            override fun onQueryPurchasesResponse(
                billingResult: BillingResult,
                purchases: MutableList<Purchase>
            ) {
                L.info(
                    TAG,
                    "fetchUnConsumeOrder onQueryPurchasesResponse, ${billingResult.responseCode}, size:${purchases.size} "
                )
                // fetchUnConsumeOrder sends two queries, so one login can run this callback twice,
                // once for in-app purchases and once for subscriptions, and may report
                // onQueryUnConsumeFail twice.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else {
                    instance.googlePayResultListener?.onQueryUnConsumeFail(
                        billingResult.responseCode, billingResult.debugMessage
                    )
                }
            }

            /**
             * Sorts a purchase result into success, user cancel, a retryable error set, and
             * everything else. Only the retryable set can defer the failure report.
             */
            override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
                val code = billingResult.responseCode
                L.info(TAG, "  onPurchasesUpdated ! responseCode:$code")
                // 购买成功，处理逻辑
                if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // A single update can carry several purchases; each one is filtered and
                    // reported on its own.
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // 取消购买
                    L.info(TAG, "  onPurchasesUpdated ! user canceled ")
                    // A cancel goes to onCancel and never to onPayFail.
                    instance.googlePayResultListener?.onCancel()
                } else if (code == BillingClient.BillingResponseCode.ERROR
                    || code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    || code == BillingClient.BillingResponseCode.NETWORK_ERROR
                    || code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ) {
                    // Example: startPay sets retryPayTime to 0 and init sets retryPayMaxTimes to
                    // 1, so the first NETWORK_ERROR marks a retry. retryPay then raises
                    // retryPayTime to 1, and a second such error fails canRetryPay and goes to
                    // callPayFail.
                    if (instance.canRetryPay()) {
                        // LifeCircleListen reads this flag on the next activity resume.
                        // launcherRpcPay clears it before each new billing flow.
                        instance.markNeedRetryPay = true
                        L.info(
                            TAG, "  onPurchasesUpdated ! errors ! message:  " +
                                    "${billingResult.debugMessage}," +
                                    "retry: ${instance.retryPayTime}"
                        )
                        // Returns before callPayFail, so the result listener hears nothing about
                        // this error while a retry is pending.
                        return
                    }
                    // 其他错误处理
                    instance.callPayFail(
                        billingResult.responseCode, billingResult.debugMessage
                    )
                    // Reached only when the retry budget is used up, or when productId, accountId
                    // or the result listener is null.
                    L.info(TAG, "  onPurchasesUpdated ! other errors ! message:  ${billingResult.debugMessage}")
                } else {
                    // 其他错误处理
                    instance.callPayFail(
                        billingResult.responseCode, billingResult.debugMessage
                    )
                    // Codes outside the listed sets, such as ITEM_UNAVAILABLE or DEVELOPER_ERROR,
                    // never trigger a retry.
                    L.info(TAG, "  onPurchasesUpdated ! other errors ! message:  ${billingResult.debugMessage}")
                }
            }

            /**
             * Only purchases that are PURCHASED and not yet acknowledged reach the server report;
             * the function returns silently for all other purchases.
             */
            private fun handlePurchase(purchase: Purchase) {
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    L.info(TAG, "handlePurchase PENDING return")
                    return
                }
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    L.info(TAG, "handlePurchase not PURCHASED return ${purchase.purchaseState}")
                    return
                }
                L.info(
                    TAG,
                    "handlePurchase PURCHASED GoogleIABNotify! isAcknowledged ${purchase.isAcknowledged} orderId:${purchase.orderId}"
                )
                // Returning here means acknowledged purchases found by fetchUnConsumeOrder on
                // every login are not sent again.
                if (purchase.isAcknowledged) {
                    // 确认购买, 已经确认成功的不需要上报了
                    return
                }
                // Stays 0 when there are no account identifiers, the id is empty, or it is not
                // numeric. For example "12345" gives 12345L, while "abc" is logged and gives 0.
                var userId: Long = 0
                // 发送GoogleIABNotify 上传订单信息到服务器
                val accountIdentifiers = purchase.accountIdentifiers
                if (accountIdentifiers != null) {
                    val accountId = accountIdentifiers.obfuscatedAccountId
                    if (accountId != null && accountId.isNotEmpty()) {
                        userId = try {
                            accountId.toLong()
                        } catch (e: Exception) {
                            L.info(TAG, "accountId error :${purchase.accountIdentifiers?.obfuscatedAccountId}")
                            0L
                        }
                    }
                }
                // The request carries the purchase JSON and its signature exactly as the Purchase
                // returned them, together with the package name and the parsed user id.
                val req = UauthExt.GoogleIABNotifyReq()
                val orderSignature = purchase.signature
                val orderData = purchase.originalJson
                val buyIntent = UauthExt.GoogleIABNotifyReq.BuyIntent()
                buyIntent.dataSignature = orderSignature
                buyIntent.purchaseData = orderData
                req.buyIntent = buyIntent
                req.packageName = purchase.packageName
                req.userId = userId

                // The Purchase goes to the task along with the request, so the task has the
                // purchase itself and not only the serialized data.
                HandlePurchaseTask(req, purchase).execute()
            }
        }

        /**
         * Only onActivityResumed does any work. The other callbacks exist because the interface
         * requires them.
         */
        class LifeCircleListen : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                if (instance.markNeedRetryPay) {
                    // Retries only while the app stack has a top activity, because launcherRpcPay
                    // needs one to launch the billing flow. Otherwise the flag stays set for a
                    // later resume.
                    if (BaseApp.gStack.topActivity != null) {
                        // 重试逻辑
                        instance.retryPay()
                    }
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }
    }

    /**
     * The request is built with no fields set. Both the network call and the reply to
     * iProductListCallback are handled by FetchProductListTask.
     */
    override fun fetchProductList(iProductListCallback: IProductListCallback) {
        val req = UauthExt.GoogleIABProductItemsReq() // 拉取信息
        L.info(TAG, " fetchProductList run! ")
        FetchProductListTask(req, iProductListCallback).execute()
    }

    /**
     * Same path as onLogin: connect, then look for purchases that are not yet acknowledged.
     */
    override fun queryAndUdatePurchases() {
        onLogin()
    }

    /**
     * Assigned exactly once, in init; every other billing call depends on it.
     */
    private lateinit var billingClient: BillingClient
    private var lifeCircleListen: LifeCircleListen? = null
    private var mScope: CoroutineScope? = null
    /**
     * Written from the billing callback and read from lifecycle callbacks, with no
     * synchronization.
     */
    var markNeedRetryPay = false
    var retryPayMaxTimes = 0
    /**
     * Counts retryPay calls since the last startPay; canRetryPay compares it with
     * retryPayMaxTimes.
     */
    var retryPayTime = 0

    init {
        // The ResponseCallback given here receives every purchase update for the process. Pending
        // purchases are enabled, so they are delivered too, and handlePurchase then skips them.
        billingClient = BillingClient.newBuilder(BaseApp.getContext())
            .setListener(ResponseCallback()).enablePendingPurchases().build()
        lifeCircleListen = LifeCircleListen()
        // The listener is registered on the application context, so it outlives single activities
        // until onDestroy unregisters it.
        BaseApp.getContext().registerActivityLifecycleCallbacks(lifeCircleListen)
        // CoroutineScope adds its own Job, so onDestroy's cancel stops every coroutine launched
        // from here. No dispatcher is given, so launches run on Dispatchers.Default.
        mScope = CoroutineScope(EmptyCoroutineContext)
        L.info(TAG, "  billingClient startInit !!  ")
        // One automatic payment retry per startPay.
        retryPayMaxTimes = 1
    }

    /**
     * Chooses the consume path from the productId in the purchase JSON. "vip_month" goes to
     * subscriptions only, "coin_100" to in-app only, and unparsable JSON to both paths.
     */
    internal fun consumeProduct(purchase: Purchase) {
        val productId: String = try {
            val jsonObject = JSONObject(purchase.originalJson)
            jsonObject.getString("productId")
        } catch (e: JSONException) {
            ""
        }
        L.info(TAG, "start consumeProduct productId: $productId")
        when {
            productId.isEmpty() -> {
                // 发起订阅和消费请求
                consumeSubs(purchase)
                consumeInApp(purchase)
            }
            productId.contains("vip") -> consumeSubs(purchase)
            else -> consumeInApp(purchase)
        }
    }

    /**
     * Does nothing if mScope is null; otherwise the work runs in the helper coroutine, which gets
     * this client.
     */
    private fun consumeSubs(purchase: Purchase) {
        mScope?.launch {
            consumeSubsCoroutine(purchase, this@GooglePayClient)
        }
    }

    /**
     * Same launch pattern as consumeSubs, for in-app purchases.
     */
    private fun consumeInApp(purchase: Purchase) {
        mScope?.launch {
            consumeInAppCoroutine(purchase, this@GooglePayClient)
        }
    }

    /**
     * 登录成功后，同步请求
     */
    override fun onLogin() {
        // A failed connection is ignored here, so a login with no billing service does not query
        // purchases or tell any listener.
        ensureConnected(object : IConnectCallback {
            override fun onConnectSuccess(billingResult: BillingResult?) {
                fetchUnConsumeOrder()
            }

            override fun onConnectFail(code: Int, message: String) { }
        })
    }

    private fun fetchUnConsumeOrder() {
        // 查询未消耗的内购商品
        val inappParam = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // The two queries are independent and asynchronous, so their results can arrive in any
        // order, each in its own ResponseCallback.
        billingClient.queryPurchasesAsync(inappParam, ResponseCallback())

        // 查询未消耗的订阅商品
        val subsParam = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billingClient.queryPurchasesAsync(subsParam, ResponseCallback())
    }

    /**
     * Called when a non-retry ensureConnected starts and whenever the client is already ready, so
     * each new caller starts with a fresh disconnect budget.
     */
    private fun invalidDisconnectedCallbackHandleReset() {
        L.info(
            TAG, "billingClient isReady $isReady " +
                    "invalidCallbackHandlerReset invalidDisConnectedCount $invalidDisConnectedCount !!  "
        )
        invalidDisConnectedCount = 0
        disconnectRetryCountComplete = false
    }

    /**
     * Counts disconnect callbacks. Calls 1 to 5 return false; call 6 sets the latch but still
     * returns false; calls from 7 on return true until reset. So at most six disconnects are acted
     * on between resets.
     */
    private fun invalidDisconnectedCallbackHandle(): Boolean {
        invalidDisConnectedCount++
        if (disconnectRetryCountComplete) {
            return true
        }
        if (invalidDisConnectedCount > 5) {
            disconnectRetryCountComplete = true
        }
        return false
    }

    /**
     * tries starts at 1. Each failed attempt calls this again with tries + 1, so at most three
     * startConnection calls are made per chain.
     */
    private fun retryBillingServiceConnection(connectCallback: IConnectCallback?, tries: Int = 1) {
        val maxTries = 3
        // startConnection reports asynchronously, so the outcome reaches the caller only through
        // the listener. A failed try starts the next one from its listener, up to maxTries in all.
        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        connectCallback?.onConnectSuccess(billingResult)
                    } else {
                        L.error(TAG, "Billing connection retry failed: ${billingResult.debugMessage}")
                        // Example: a third non-OK setup result sends its own code and message to
                        // onConnectFail; the first two only log and retry.
                        if (tries >= maxTries) {
                            connectCallback?.onConnectFail(
                                billingResult.responseCode, billingResult.debugMessage
                            )
                        } else {
                            retryBillingServiceConnection(connectCallback, tries + 1)
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Once the latch is set, late disconnects are dropped without counting toward
                    // maxTries or calling the caller back.
                    if (invalidDisconnectedCallbackHandle()) {
                        return
                    }
                    L.error(TAG, "Billing connection retry failed: onBillingServiceDisconnected")
                    if (tries >= maxTries) {
                        connectCallback?.onConnectFail(CODE_UNKOWN, "sdk has retry 3 times, real fail!")
                    } else {
                        retryBillingServiceConnection(connectCallback, tries + 1)
                    }
                }
            })
        } catch (e: Exception) {
            // An exception from startConnection is only logged; connectCallback is never called on
            // that path.
            e.message?.let { L.error(TAG, it) }
        }
    }

    /**
     * autoRetry is true only for the call from this method's own disconnect handler. That keeps
     * the disconnect counters running across the reconnect chain instead of resetting them.
     */
    open fun ensureConnected(connectCallback: IConnectCallback?, autoRetry: Boolean = false) {
        if (!autoRetry) {
            invalidDisconnectedCallbackHandleReset()
        }
        if (isReady) {
            // The callback gets null instead of a BillingResult when the client is already
            // connected; callers must handle both.
            connectCallback?.onConnectSuccess(null)
            retryCount = 0
            invalidDisconnectedCallbackHandleReset()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            // Set once this connection has been reported; a later disconnect then reconnects
            // without running the caller's callback (a purchase flow, say) again.
            private var reported = false

            // Any setup result, good or bad, resets the disconnect retry counter shared by all
            // listeners.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                retryCount = 0
                reported = true
                L.info(TAG," startConnection-onBillingSetupFinished, resCode:${billingResult.responseCode} start query? ")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connectCallback?.onConnectSuccess(billingResult)
                } else if (BillingClient.BillingResponseCode.NETWORK_ERROR == billingResult.responseCode
                    || BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == billingResult.responseCode
                    || BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE == billingResult.responseCode
                    || BillingClient.BillingResponseCode.ERROR == billingResult.responseCode
                ) {
                    // Only these transient codes go to the retries. Any other non-OK code is
                    // reported to the caller at once.
                    retryBillingServiceConnection(connectCallback)
                } else {
                    // Non-transient codes such as BILLING_UNAVAILABLE or FEATURE_NOT_SUPPORTED
                    // fail at once, without going to retryBillingServiceConnection.
                    connectCallback?.onConnectFail(billingResult.responseCode, billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                if (invalidDisconnectedCallbackHandle()) {
                    return
                }
                // retryCount is a field, so nested listeners share it. Three disconnects before
                // any setup result raise it to 3, and the fourth reports failure and resets it to
                // 0.
                if (retryCount > 2) {
                    L.info(TAG, "startConnection-onBillingServiceDisconnected, retry ${retryCount + 1} times, real fail!  ")
                    retryCount = 0
                    connectCallback?.onConnectFail(CODE_UNKOWN, "sdk has retry 3 times, real fail!")
                } else {
                    retryCount++
                    ensureConnected(if (reported) null else connectCallback, true)
                }
            }
        })
    }

    /**
     * Increments retryPayTime before connecting, so a second failure from this retry finds the
     * budget used up in canRetryPay.
     */
    open fun retryPay() {
        retryPayTime++
        ensureConnected(object : GooglePayClient.IConnectCallback {
            override fun onConnectFail(code: Int, message: String) {
                googlePayResultListener?.onConnectFail(code, message)
            }

            override fun onConnectSuccess(billingResult: BillingResult?) {
                // A null result, from an already ready client, becomes 0, which is
                // BillingResponseCode.OK, so the retry still launches.
                val code = billingResult?.responseCode ?: 0
                if (code == BillingClient.BillingResponseCode.OK) {
                    mScope?.launch {
                        retryPayCoroutine(this@GooglePayClient)
                    }
                }
            }
        })
    }

    /**
     * Needs a remaining retry and non-null productId, accountId and listener. startPay accepts a
     * null accountId, and with it no retry ever happens.
     */
    open fun canRetryPay(): Boolean {
        return retryPayTime < retryPayMaxTimes
                && (productId != null && accountId != null && googlePayResultListener != null)
    }

    /**
     * Single slot: a new startPay replaces it, and unRegisterLister or onDestroy clear it. Every
     * pay, cancel, query and connect result goes here.
     */
    var googlePayResultListener: IGooglePayResultListener? = null
    var productId: String? = null
    var accountId: String? = null
    var offerId: String? = null
    var subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams? = null

    override fun startPay(
        productId: String,
        accountId: String?,
        offerId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?,
        iGooglePayResultListener: IGooglePayResultListener
    ) {
        // The old listener is dropped without any notice, so a purchase still in progress for it
        // reports to the new listener.
        if (googlePayResultListener != null) {
            googlePayResultListener = null
        }
        // Each new purchase starts with the full retry budget.
        retryPayTime = 0
        // Saved on the instance so canRetryPay and the retry path can reuse them after an error.
        this.productId = productId
        this.accountId = accountId
        this.offerId = offerId
        this.subscriptionUpdate = subscriptionUpdate
        googlePayResultListener = iGooglePayResultListener
        ensureConnected(object : GooglePayClient.IConnectCallback {
            override fun onConnectFail(code: Int, message: String) {
                googlePayResultListener?.onConnectFail(code, message)
            }

            override fun onConnectSuccess(billingResult: BillingResult?) {
                // Maps a null result to 0, which is OK, so both the already-ready path and a fresh
                // successful connection launch the purchase coroutine.
                val code = billingResult?.responseCode ?: 0
                if (code == BillingClient.BillingResponseCode.OK) {
                    mScope?.launch {
                        startPayCoroutine(this@GooglePayClient, productId, accountId, offerId, subscriptionUpdate)
                    }
                }
            }
        })
    }

    /**
     * Filled by queryProductDetailsFromGoogle and startQueryProduct, and read by startQueryProduct
     * to skip the network query. Entries are never removed.
     */
    var cacheProduct = ConcurrentHashMap<String, ProductDetails>() // google 商品信息缓存

    override fun queryProductDetailsFromGoogle(
        productIds: List<String>, detailCallback: IGoogleProductDetailsCallback
    ) {
        // One type is used for the whole query. Only if every id contains "vip" is SUBS used:
        // ["vip_m","coin"] goes as INAPP. An empty list gives SUBS, because all() is true for it.
        val productType = if (productIds.all { it.contains("vip") }) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }

        val products = mutableListOf<QueryProductDetailsParams.Product>()
        productIds.forEach { productId ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
            products.add(product)
        }

        val queryParams = QueryProductDetailsParams.newBuilder()
        queryParams.setProductList(products)
        L.info(TAG, "startQueryProducts  run!")
        // The callback runs when Play Billing answers; detailCallback is always called from here,
        // even on failure.
        billingClient.queryProductDetailsAsync(queryParams.build()) { billingResult, productDetailsList ->
            L.info(
                TAG, "startQueryProducts  back! code:${billingResult.responseCode}," +
                        " message: ${billingResult.debugMessage}, size:${productDetailsList.size}"
            )
            val code = billingResult.responseCode
            val resultList = mutableListOf<GoogleProductDetails>()
            if (code == BillingClient.BillingResponseCode.OK) {
                productDetailsList.forEach { product ->
                    L.info(TAG, "startQueryProducts product info name:${product.name}, productId:${product.productId}")
                    // Subscriptions are split by base plan: offers with a null offerId are the
                    // base plans, and offers with an offerId are promotions under their base plan.
                    if (product.productId.contains("vip")) {
                        val baseOfferMap = mutableMapOf<String, ProductDetails.SubscriptionOfferDetails>()
                        val subOfferMap = mutableMapOf<String, MutableList<ProductDetails.SubscriptionOfferDetails>>()
                        product.subscriptionOfferDetails?.forEach { offer ->
                            if (offer.offerId == null) {
                                baseOfferMap[offer.basePlanId] = offer
                            } else {
                                subOfferMap.getOrPut(offer.basePlanId) { mutableListOf() }.add(offer)
                            }
                        }
                        // Adds one GoogleProductDetails per base plan. A product with "monthly"
                        // and "yearly" plans and one promotion on monthly gives two entries, and
                        // monthly's offers string is a one-element array.
                        baseOfferMap.forEach { (basePlanId, baseOffer) -> // 订阅档位
                            val basePlanJson = JSONObject()
                            val basePricingPhaseListJson = JSONArray()
                            baseOffer.pricingPhases.pricingPhaseList.forEach { phase ->
                                val phaseJson = JSONObject()
                                phaseJson.put("formattedPrice", phase.formattedPrice)
                                phaseJson.put("priceCurrencyCode", phase.priceCurrencyCode)
                                phaseJson.put("priceAmountMicros", phase.priceAmountMicros)
                                basePricingPhaseListJson.put(phaseJson)
                            }
                            basePlanJson.put("pricingPhaseList", basePricingPhaseListJson)
                            val basePlanOfferTagsJson = JSONArray()
                            baseOffer.offerTags.forEach { tag ->
                                basePlanOfferTagsJson.put(tag)
                            }
                            basePlanJson.put("offerTags", basePlanOfferTagsJson)
                            basePlanJson.put("basePlanId", baseOffer.basePlanId)
                            basePlanJson.put("offerId", baseOffer.offerId ?: "")
                            // Only base plans are iterated, so a promotion whose base plan has no
                            // base offer never shows up in the result.
                            val subOffers = subOfferMap[basePlanId] // 档位下的活动
                            val array = JSONArray()
                            subOffers?.forEach { subOffer ->
                                val offerJson = JSONObject()
                                val offerPricingPhaseListJson = JSONArray()
                                subOffer.pricingPhases.pricingPhaseList.forEach { phase ->
                                    val phaseJson = JSONObject()
                                    phaseJson.put("formattedPrice", phase.formattedPrice)
                                    phaseJson.put("priceCurrencyCode", phase.priceCurrencyCode)
                                    phaseJson.put("priceAmountMicros", phase.priceAmountMicros)
                                    offerPricingPhaseListJson.put(phaseJson)
                                }
                                offerJson.put("pricingPhaseList", offerPricingPhaseListJson)
                                val offerTagsJson = JSONArray()
                                subOffer.offerTags.forEach { tag ->
                                    offerTagsJson.put(tag)
                                }
                                offerJson.put("offerTags", offerTagsJson)
                                offerJson.put("basePlanId", subOffer.basePlanId)
                                offerJson.put("offerId", subOffer.offerId ?: "")
                                array.put(offerJson)
                            }
                            val offersJsonString = basePlanJson.toString()
                            // Is "[]" when the base plan has no promotions.
                            val subsJsonString = array.toString()
                            resultList.add(GoogleProductDetails(
                                product.name, product.productId, product.description,
                                product.productType, product.title, offersJsonString, subsJsonString
                            ))
                        }
                    } else {
                        // In-app products get a single pricing phase from the one-time offer. When
                        // that offer is null, org.json drops null values, so the phase object is
                        // empty.
                        val productJson = JSONObject()
                        val pricingPhaseListJson = JSONArray()
                        val phaseJson = JSONObject()
                        phaseJson.put("formattedPrice", product.oneTimePurchaseOfferDetails?.formattedPrice)
                        phaseJson.put(
                            "priceCurrencyCode",
                            product.oneTimePurchaseOfferDetails?.priceCurrencyCode
                        )
                        phaseJson.put(
                            "priceAmountMicros",
                            product.oneTimePurchaseOfferDetails?.priceAmountMicros
                        )
                        pricingPhaseListJson.put(phaseJson)
                        productJson.put("pricingPhaseList", pricingPhaseListJson)
                        val offersJsonString = productJson.toString()
                        resultList.add(GoogleProductDetails(
                            product.name, product.productId, product.description,
                            product.productType, product.title, offersJsonString, null
                        ))
                    }
                    // Cached for both product types. This is keyed by productId, not base plan, so
                    // one entry covers all of a subscription's plans.
                    cacheProduct[product.productId] = product
                }
            } else {
                // A failed details query is reported through onPayFail even when no purchase is
                // running, and detailCallback then gets an empty list.
                callPayFail(billingResult.responseCode, billingResult.debugMessage)
            }
            detailCallback.onValue(resultList)
        }
    }

    /**
     * On a cache hit the query is skipped and the flow starts at once. Otherwise the details are
     * queried on Dispatchers.IO and the flow starts for the matching id.
     */
    open suspend fun startQueryProduct(
        productId: String, accountId: String?, offerId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?
    ) { // 调用支付接口
        // 先查询详细信息
        cacheProduct[productId]?.let {   // 使用缓存直接调用支付
            launcherRpcPay(it, accountId, offerId, subscriptionUpdate)
            return
        }
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        val productType = if (productId.contains("vip")) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
        productList.add(product)
        val queryParams = QueryProductDetailsParams.newBuilder()
        queryParams.setProductList(productList)
        L.info(TAG, "startQueryProduct  run! productId:$productId accountId:$accountId")
        val qResult: ProductDetailsResult = withContext(Dispatchers.IO) {
            // Suspending extension from the billing KTX library; the coroutine waits here without
            // blocking a thread.
            billingClient.queryProductDetails(queryParams.build())
        }
        val billingResult = qResult.billingResult
        L.info(
            TAG, "startQueryProduct  back! code:${billingResult.responseCode}," +
                    " message: ${billingResult.debugMessage}, size:${qResult.productDetailsList?.size}"
        )
        val code = billingResult.responseCode
        if (code == BillingClient.BillingResponseCode.OK) {
            qResult.productDetailsList?.forEach { productDetails ->
                L.info(TAG, "startQueryProduct product info name:${productDetails.name}, productId:${productDetails.productId}")
                cacheProduct[productDetails.productId] = productDetails
                // Other returned products are only cached. If the requested id is missing from an
                // OK result, no flow starts and no failure is reported.
                if (productDetails.productId == productId) {
                    // 获取到商品的信息的时候，开始调用支付
                    launcherRpcPay(productDetails, accountId, offerId, subscriptionUpdate)
                }
            }
        } else {
            callPayFail(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /**
     * An empty message is replaced by the code's name: ITEM_UNAVAILABLE with "" becomes
     * "ITEM_UNAVAILABLE", and an unlisted code such as CODE_UNKOWN becomes "ERROR".
     */
    fun callPayFail(code: Int, message: String) {
        var msg = message
        if (msg == "") {
            msg = when (code) {
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
                BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
                else -> "ERROR"
            }
        }
        googlePayResultListener?.onPayFail(code, msg)
    }

    /**
     * Builds the billing flow for one product and launches it on the top activity; the outcome
     * arrives later in onPurchasesUpdated.
     */
    private fun launcherRpcPay(
        productDetails: ProductDetails, accountId: String?, offerId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?
    ) {
        // 发起支付请求
        markNeedRetryPay = false
        L.info(TAG, "invokeRpcPay  run !")
        val activity = BaseApp.gStack.topActivity
        // A destroyed or finishing activity cannot host the billing flow, so this fails through
        // onPayFail instead.
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            L.info(TAG, "invokeRpcPay  fail. activity is invalid !")
            callPayFail(CODE_UNKOWN, "invokeRpcPay  fail. activity is invalid !")
            return
        }
        // 创建购买参数, 当前只有一个商品
        val productParamList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                setProductDetails(productDetails)
                var token = ""
                // offerId may match a base plan id or a promotion id; if several offers match, the
                // last one's token is used.
                productDetails.subscriptionOfferDetails?.forEach {
                    if (it.basePlanId == offerId || it.offerId == offerId) {
                        token = it.offerToken
                    }
                }
                // 安卓支付要求, 购买必须是选择一个基础价格计划
                if (TextUtils.isEmpty(token) && productDetails.productType == BillingClient.ProductType.SUBS) {
                    // Subscriptions need an offer token, so when nothing matches, the first offer
                    // in the list is used.
                    token = productDetails.subscriptionOfferDetails!![0]!!.offerToken
                }
                // In-app products have no subscription offers, so their token stays empty and none
                // is set.
                if (!TextUtils.isEmpty(token)) {
                    setOfferToken(token)
                }
            }.build()
        ) // 可以添加更多商品...
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productParamList)
        // Sent so that handlePurchase can read it back as the numeric user id.
        if (!accountId.isNullOrEmpty()) {
            params.setObfuscatedAccountId(accountId)
        }
        if (subscriptionUpdate != null) {
            // Used when switching an existing subscription to another plan.
            params.setSubscriptionUpdateParams(subscriptionUpdate) // 升降级订阅需要这个参数
        }
        val billingResult = billingClient.launchBillingFlow(activity, params.build())
        // The immediate response is only logged; failures to launch are not passed to the listener
        // from here.
        L.info(TAG, "invokeRpcPay  back ! responseCode:${billingResult.responseCode}")
    }

    /**
     * Ends the connection, unregisters lifecycle callbacks, cancels all launched coroutines and
     * clears listener state. The singleton itself stays in place.
     */
    override fun onDestroy() {
        billingClient.endConnection()
        lifeCircleListen?.let {
            BaseApp.getContext().unregisterActivityLifecycleCallbacks(it)
        }
        mScope?.cancel()
        unRegisterLister()
    }

    /**
     * Clearing productId, accountId and the listener makes canRetryPay false, so no pending retry
     * runs after this.
     */
    override fun unRegisterLister() {
        lifeCircleListen = null
        googlePayResultListener = null
        productId = null
        accountId = null
    }

    var isInit = false
    /**
     * Reads the billing client's own connection state each time; nothing is cached.
     */
    val isReady: Boolean
        get() {
            return billingClient.isReady
        }
    /**
     * Set by invalidDisconnectedCallbackHandle once the disconnect count passes 5; cleared by
     * invalidDisconnectedCallbackHandleReset.
     */
    private var disconnectRetryCountComplete = false
    private var invalidDisConnectedCount = 0
    /**
     * Counts reconnect attempts in ensureConnected's disconnect handler; any setup result resets
     * it to 0.
     */
    private var retryCount = 0

    interface IProductListCallback {
        fun onFetchProductsSuccess(products: ArrayList<GoogleProductDetails>)
        fun onFetchProductsFail(errorCode: Int?, message: String)
    }

    /**
     * onConnectSuccess may receive null when the client was already ready, so implementations read
     * the code with a null fallback.
     */
    interface IConnectCallback {
        fun onConnectSuccess(billingResult: BillingResult?)
        fun onConnectFail(code: Int, message: String)
    }
}
