/*
 * Contract for a billing client: purchases, product lookups and purchase refreshes report through
 * callbacks, alongside login and teardown hooks.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.BillingFlowParams

interface IGooglePayInterface {

    /**
     * Returns Unit, so every outcome is reported through iGooglePayResultListener.
     */
    fun startPay(
        productId: String,
        accountId: String?,
        offerId: String?,
        subscriptionUpdate: BillingFlowParams.SubscriptionUpdateParams?,
        iGooglePayResultListener: IGooglePayResultListener
    )

    fun fetchProductList(iProductListCallback: GooglePayClient.IProductListCallback)

    fun queryAndUdatePurchases()

    fun unRegisterLister()

    fun onDestroy()

    fun onLogin()

    fun queryProductDetailsFromGoogle(
        productIds: MutableList<String>,
        detailCallback: IGoogleProductDetailsCallback
    )
}
