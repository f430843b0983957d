/*
 * Turns recognition events into a single status field: ready, speaking, recognizing, finished or
 * long-speech finished, and back to none on exit. Partial results, NLU results and offline events
 * leave the status unchanged.
 */
package com.solratia.velvovia.common_module.asr.recog.listener

import com.solratia.velvovia.common_module.asr.recog.RecogResult

/**
 * Keeps the status of the recognition that its events tell of.
 */
open class StatusRecogListener : IRecogListener {
    companion object {
        const val STATUS_NONE = 2
        const val STATUS_READY = 3
        const val STATUS_SPEAKING = 4
        const val STATUS_RECOGNITION = 5
        const val STATUS_FINISHED = 6
        const val STATUS_LONG_SPEECH_FINISHED = 7
    }

    /**
     * Starts at NONE, and only this class and its subclasses can set it. A subclass that overrides
     * an event without calling super loses that event's status change.
     */
    var status = STATUS_NONE
        protected set

    override fun onAsrReady() {
        status = STATUS_READY
    }

    override fun onAsrBegin() {
        status = STATUS_SPEAKING
    }

    override fun onAsrEnd() {
        status = STATUS_RECOGNITION
    }

    override fun onAsrPartialResult(results: Array<String>, recogResult: RecogResult) {
    }

    /**
     * MyRecognizer calls onAsrFinish right after a final result, so both calls set FINISHED and
     * the status does not move between them.
     */
    override fun onAsrFinalResult(results: Array<String>, recogResult: RecogResult) {
        status = STATUS_FINISHED
    }

    override fun onAsrFinishError(errorCode: Int, subErrorCode: Int, descMessage: String, recogResult: RecogResult) {
        status = STATUS_FINISHED
    }

    override fun onAsrOnlineNluResult(nluResult: String) {
    }

    override fun onAsrFinish(recogResult: RecogResult) {
        status = STATUS_FINISHED
    }

    override fun onAsrLongFinish() {
        status = STATUS_LONG_SPEECH_FINISHED
    }

    override fun onOfflineLoaded() {
    }

    override fun onOfflineUnLoaded() {
    }

    override fun onAsrExit() {
        status = STATUS_NONE
    }
}
