/*
 * Builds the query parameters and runs them on the client's billingClient, suspending until the
 * library returns its ProductDetailsResult.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails

internal suspend fun GooglePayClient.queryProductDetailsResult(builder: QueryProductDetailsParams.Builder): ProductDetailsResult {
    return billingClient.queryProductDetails(builder.build())
}
