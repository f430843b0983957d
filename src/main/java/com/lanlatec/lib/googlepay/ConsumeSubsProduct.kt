/*
 * Completes a subscription purchase by acknowledging its token through the billing client on the
 * IO dispatcher. Unlike the in-app path it does not consume the purchase, so the purchase stays
 * owned. On an OK result it builds GoogleProductDetails for each purchased id found in
 * cacheProduct, using the same JSON shape as the one-time path so listeners can read both alike,
 * and calls onPayFinished. Otherwise it reports onConsumeFail with the billing code and debug
 * message, and the response code is logged afterwards in both cases.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase
import com.dalvenix.core.log.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 消耗订阅商品
 */
internal suspend fun GooglePayClient.consumeSubsProduct(purchase: Purchase) {
    val acknowledgeResult = withContext(Dispatchers.IO) {

        // acknowledgePurchase returns a BillingResult directly, so the code below reads the
        // response code from it without the extra wrapper that the consume call has.
        billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        )
    }


    if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
        val listDetail= arrayListOf<GoogleProductDetails>()
        // Ids absent from cacheProduct are skipped silently, which can leave the list empty while
        // success is still reported.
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
                                            // These values come from the one-time offer; when that
                                            // offer is null, org.json leaves the key out.
                                            put(
                                                "formattedPrice",
                                                it.oneTimePurchaseOfferDetails?.formattedPrice
                                            )
                                            put(
                                                "priceCurrencyCode",
                                                it.oneTimePurchaseOfferDetails?.priceCurrencyCode
                                            )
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

        // The list is passed positionally here, unlike the named argument in the in-app path, and
        // since the listener is optional nothing happens if none is set.
        GooglePayClient.instance.googlePayResultListener?.onPayFinished(listDetail)
    } else {
        GooglePayClient.instance.googlePayResultListener?.onConsumeFail(
            retCode = acknowledgeResult.responseCode,
            msg = acknowledgeResult.debugMessage
        )
    }

    L.info(
        "googlePay",
        "consumeProduct back! acknowledgeResult code: ${acknowledgeResult.responseCode}"
    )
}
