/*
 * Receives the events of one recognition. MyRecognizer calls a subset of them, and
 * StatusRecogListener turns them into a status.
 */
package com.solratia.velvovia.common_module.asr.recog.listener

import com.solratia.velvovia.common_module.asr.recog.RecogResult

/**
 * The events of one recognition, from ready to exit.
 */
interface IRecogListener {
    fun onAsrReady()

    fun onAsrBegin()

    fun onAsrEnd()

    fun onAsrPartialResult(results: Array<String>, recogResult: RecogResult)

    fun onAsrFinalResult(results: Array<String>, recogResult: RecogResult)

    /**
     * MyRecognizer passes the platform's error code here, with sub-code 0 and an empty
     * RecogResult.
     */
    fun onAsrFinishError(errorCode: Int, subErrorCode: Int, descMessage: String, recogResult: RecogResult)

    fun onAsrOnlineNluResult(nluResult: String)

    fun onAsrFinish(recogResult: RecogResult)

    fun onAsrLongFinish()

    fun onOfflineLoaded()

    fun onOfflineUnLoaded()

    fun onAsrExit()
}
