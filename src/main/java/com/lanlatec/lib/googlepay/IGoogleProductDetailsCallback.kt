/*
 * Delivers the list of product details found by a lookup.
 */
package com.lanlatec.lib.googlepay

interface IGoogleProductDetailsCallback {
    fun onValue(productDetails: List<GoogleProductDetails>)
}
