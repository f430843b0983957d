package com.solratia.velvovia.common_module.asr

/**
 * The recognition parameters' keys, by the type of their values.
 */
open class CommonRecogParams {
    val stringParams = mutableListOf<String>()
    val intParams = mutableListOf<String>()
    val boolParams = mutableListOf<String>()
}
