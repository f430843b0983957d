/*
 * Adapts the DyPay payment interface to Google Play billing through the shared GooglePayClient
 * singleton. A call to pay logs whether the billing client is ready, then starts a purchase of the
 * PRODUCT_99 product. Every outcome the client reports back through IGooglePayResultListener is
 * written to the log under TAG.
 */
package com.lanlatec.lib.googlepay

import com.qualara.pay.api.DyPay
import com.qualara.pay.api.IPayCallback
import com.qualara.pay.api.bean.PayConfig
import com.qualara.pay.api.bean.PayParams
import com.qualara.pay.api.bean.ResponseData
import com.dalvenix.core.log.L

class GooglePay(payConfig: PayConfig) : DyPay(payConfig){

    /**
     * Holds the same PayConfig that is also handed to the DyPay constructor, exposed here as a
     * mutable property.
     */
    var payConfig = payConfig

    companion object {
        const val TAG = "googlePay_go"
        /**
         * Product ids that can be passed as the first argument of GooglePayClient.startPay.
         */
        const val PRODUCT_99 = "golds_99_consume"
        const val PRODUCT_299 = "golds_299_consume"
    }

    override fun pay(payParams: PayParams, payCallback: IPayCallback) {
        // The readiness check is only logged, so startPay runs whether or not the client reports
        // it is ready.
        L.info(TAG, "Google pay run, billingClient is  ready?  ${GooglePayClient.instance.isReady()}")

        GooglePayClient.instance.startPay(
            PRODUCT_99,
            "",
            null,
            null,
            object : IGooglePayResultListener {
                override fun onCancel() {
                    L.info(TAG, "onCancel ")
                }

                override fun onConnectFail(code: Int, message: String) {
                    L.info(TAG, "onConnectFail  messsage: $message")
                }

                override fun onPayFinished(productDetails: List<GoogleProductDetails>) {
                    L.info(TAG, "onPayFinished")
                }

                override fun onPayFail(resCode: Int, message: String) {
                    L.info(TAG, "onPayFail! code: $resCode, message:$message")
                }

                override fun onQueryUnConsumeFail(resCode: Int, message: String) {
                    L.info(
                        TAG,
                        "onQueryUnConsumeFail code: $resCode, message:$message"
                    )
                }

                override fun onConsumeFail(resCode: Int, message: String) {
                    L.info(TAG, "onConsumeFail back! code: $resCode, message:$message")
                }
            })
    }
    override fun invokePay(resp: ResponseData?) {

    }

}
