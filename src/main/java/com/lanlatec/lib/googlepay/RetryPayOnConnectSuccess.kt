package com.lanlatec.lib.googlepay

/**
 * Runs once the billing connection is back and queries the product that was pending in [client].
 */
internal class RetryPayOnConnectSuccess(private val client: GooglePayClient) {
    /**
     * Reads the pending values from client when called; throws if productId is null.
     */
    suspend fun invoke() {
        client.startQueryProduct(
            productId = client.productId!!,
            accountId = client.accountId,
            offerId = client.offerId,
            subscriptionUpdate = client.subscriptionUpdate
        )
    }
}
