package com.lanlatec.lib.googlepay

import com.dalvenix.core.util.DontProguardClass

/**
 * 商品详情
 */
@DontProguardClass
open class GoogleProductDetails(
    val name: String,
    val productId: String,
    val desc: String,
    var productType: String,
    var title: String,
    var basePlan: String,
    var offerPlan: String?
)
