/*
 * Finishes a one-time purchase by consuming its token through the billing client, off the caller's
 * thread. It then reports the outcome to the listener held by the GooglePayClient singleton. On
 * success, each product id on the purchase is looked up in cacheProduct, which must already hold
 * details fetched earlier, and is turned into a GoogleProductDetails whose JSON carries one
 * pricing phase. On failure, the billing response code and debug message are passed on instead,
 * and the response code is logged either way.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.consumePurchase
import com.dalvenix.core.log.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GooglePayClient.consumeInAppProduct(purchase: Purchase) {
    // The suspend call waits here until the billing service answers, so the branch below only runs
    // once consumption has finished or failed.
    val consumeResult = withContext(Dispatchers.IO) {

        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        billingClient.consumePurchase(consumeParams)
    }

    if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        //成功消耗掉
        val listDetail= arrayListOf<GoogleProductDetails>()
        // A purchase can list several product ids, and any id missing from cacheProduct is
        // skipped, so the listener may receive an empty list even after a successful consume.
        purchase.products.forEach {productId->
            cacheProduct[productId]?.let {
                listDetail.add(
                    GoogleProductDetails(
                        originalJson = JSONObject().apply {
                            put(
                                "pricingPhaseList",
                                JSONArray().apply {
                                    put(
                                        JSONObject().apply {
                                            // If the product has no one-time offer these values
                                            // are null, and Android's org.json drops the key
                                            // rather than storing a null value.
                                            put(
                                                "formattedPrice",
                                                it.oneTimePurchaseOfferDetails?.formattedPrice
                                            )
                                            put(
                                                "priceCurrencyCode",
                                                it.oneTimePurchaseOfferDetails?.priceCurrencyCode
                                            )
                                            // Micros are the price times one million, so a price
                                            // of 0.99 is stored as 990000.
                                            put(
                                                "priceAmountMicros",
                                                it.oneTimePurchaseOfferDetails?.priceAmountMicros
                                            )
                                        }
                                    )
                                }
                            )
                        }.toString(),
                        productId = it.productId,
                        code = it.name,
                        title = it.title,
                        description = it.description,
                        productType = it.productType,
                    )
                )
            }
        }
        GooglePayClient.instance.googlePayResultListener?.onPayFinished(productDetails = listDetail)
    } else {
        GooglePayClient.instance.googlePayResultListener?.onConsumeFail(
            retCode = consumeResult.billingResult.responseCode,
            msg = consumeResult.billingResult.debugMessage
        )

    }

    L.info(
        "googlePay",
        "consumeProduct back! consumeResult code: ${consumeResult.billingResult.responseCode}"
    )
}
