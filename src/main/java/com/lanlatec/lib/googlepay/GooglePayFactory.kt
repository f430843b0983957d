/*
 * Creates a GooglePay from the inherited payConfig.
 */
package com.lanlatec.lib.googlepay

import com.qualara.pay.api.IDyPay
import com.qualara.pay.api.PayAbstractFactory

open class GooglePayFactory : PayAbstractFactory() {

    override fun createDyPay(): IDyPay {
        // A null payConfig throws IllegalArgumentException here.
        requireNotNull(payConfig)
        return GooglePay(payConfig!!)
    }

}
