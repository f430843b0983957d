/*
 * Once the server answers the purchase notification, the purchase is handed to GooglePayClient's
 * consumeProduct on success and also on error code 239029. Any other error goes to callPayFail
 * with the error code and its message, or an empty string if the message is null.
 */
package com.lanlatec.lib.googlepay

import com.android.billingclient.api.Purchase
import com.qualara.pay.api.function.PayFunction
import com.dalvenix.core.data.exception.DataException
import com.dalvenix.core.log.L
import pb.nano.UauthExt

/**
 * 通知结果回调
 */
class PurchaseNotifyCallback(req: UauthExt.GoogleIABNotifyReq,private val purchase: Purchase) : PayFunction.GoogleIABNotify(req){

     override fun onResponse(response: UauthExt.GoogleIABNotifyRes, fromCache: Boolean) {
        L.info("googlePay","  GoogleIABNotify，success！start consume notify google !")
        GooglePayClient.instance.consumeProduct(purchase)
    }

    override fun onError(error: DataException, fromCache: Boolean) {
        L.info("googlePay","  GoogleIABNotify，error！ msg: $error")
        // 该错误码下仍然继续消耗商品
        if(239029 == error.errorCode){
            GooglePayClient.instance.consumeProduct(purchase)
        }else{
            GooglePayClient.instance.callPayFail(error.errorCode,error.message?:"")
        }
    }
}
