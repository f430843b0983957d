/*
 * Receives purchase outcomes: success with product details, or cancellation, connection, payment,
 * consumption or pending-order query failures with a code and message.
 */
package com.lanlatec.lib.googlepay

interface IGooglePayResultListener {
    fun onPayFinished(productDetails: List<GoogleProductDetails>)

    /**
     * 消耗失败
     */
    fun onConsumeFail(resCode: Int, message: String)

    fun onCancel()

    fun onPayFail(resCode: Int, message: String)

    fun onConnectFail(code: Int, message: String)

    /**
     * 查询未消耗订单失败
     */
    fun onQueryUnConsumeFail(resCode: Int, message: String)
}
