/*
 * Captures one purchase request and, when invoked, passes it unchanged to the client's
 * startQueryProduct.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.BillingFlowParams

/**
 * Runs once the billing connection is ready and queries the requested product.
 */
internal class StartPayOnConnectSuccess(
    private val client: GooglePayClient,
    private val productId: String,
    private val accountId: String?,
    private val offerId: String?,
    private val subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?
) {
    /**
     * Suspends, so it must run in a coroutine; it uses the values captured at construction, unlike
     * RetryPayOnConnectSuccess, which reads them from the client.
     */
    suspend fun invoke() {
        client.startQueryProduct(
            productId = productId,
            accountId = accountId,
            offerId = offerId,
            subscriptionUpdate = subscriptionUpdate
        )
    }
}
