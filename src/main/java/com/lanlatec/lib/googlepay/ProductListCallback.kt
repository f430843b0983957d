/*
 * Handles the server's product-list reply for a PayFunction request, converting each returned item
 * into a GoogleProductDetails and forwarding either the list or the error to the supplied
 * callback. The pricing JSON follows the same one-phase shape that the billing paths build, but
 * only the formatted price comes from the item. The currency code and micros slots hold fixed
 * values, and title and product type are left empty.
 */
package com.lanlatec.lib.googlepay

import com.qualara.pay.api.function.PayFunction
import com.dalvenix.core.data.exception.DataException
import com.dalvenix.core.log.L
import org.json.JSONArray
import org.json.JSONObject
import pb.nano.UauthExt

class ProductListCallback(
    req: UauthExt.GoogleIABProductItemsReq,
    private val iProductListCallback: GooglePayClient.IProductListCallback
) : PayFunction.GoogleIABProductItems(req) {

    override fun onResponse(response: UauthExt.GoogleIABProductItemsRes, fromCache: Boolean) {
        
        val productDetails = arrayListOf<GoogleProductDetails>()
        // A null items array yields an empty list, which is still reported as success.
        response.items?.forEach {

            productDetails.add(GoogleProductDetails(
                originalJson = JSONObject().apply {
                    put(
                        "pricingPhaseList",
                        JSONArray().apply {
                            put(
                                JSONObject().apply {
                                    put(
                                        "formattedPrice",
                                        it.price
                                    )
                                    put(
                                        "priceCurrencyCode",
                                        0
                                    )
                                    put(
                                        "priceAmountMicros",
                                        ""
                                    )
                                }
                            )
                        }
                    )
                }.toString(),
                productId = it.id,
                code = it.name,
                title = "",
                description = it.desc,
                productType = "",
            )
            )
        }

        // The callback runs before the log line, so a callback that throws skips the log.
        iProductListCallback.onFetchProductsSuccess(productDetails = productDetails)
        L.info("googlePay", " fetchProductList success! size:${productDetails.size}")
    }

    override fun onError(error: DataException, fromCache: Boolean) {
        L.info("googlePay", "  fetchProductList，error！ msg: $error")
        // The error message may be null and is passed on as it is.
        iProductListCallback.onFetchProductsFail(
            errorCode = error.errorCode,
            msg = error.message
        )

    }
}
