/*
 * Adds extra string, int and boolean parameter keys to the lists inherited from CommonRecogParams.
 */
package com.solratia.velvovia.common_module.asr

class OnlineRecogParams  : CommonRecogParams() {

    companion object {
        private const val TAG = "OnlineRecogParams"
    }

    init {
        stringParams.addAll(listOf("_language", "_model"))
        intParams.addAll(listOf("prop"))
        boolParams.addAll(listOf("disable-punctuation"))
    }
}
