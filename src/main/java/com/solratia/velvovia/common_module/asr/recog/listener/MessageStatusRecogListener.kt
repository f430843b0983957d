/*
 * Forwards recognizer callbacks to Flutter as "onSpeechResult" calls with a two-item list:
 * recognized text, which is empty except for partial and final results, and an event tag. Every
 * override calls the superclass. All of them except the partial-result handler do so before
 * sending. speechEndTime is reset when recognition is ready and stamped when it ends.
 */
package com.solratia.velvovia.common_module.asr.recog.listener

import com.solratia.velvovia.common_module.asr.recog.RecogResult
import io.flutter.plugin.common.MethodChannel

class MessageStatusRecogListener(private val channel: MethodChannel) : StatusRecogListener() {
    /**
     * Zero after onAsrReady and wall-clock milliseconds after onAsrEnd; nothing in this class
     * reads it.
     */
    private var speechEndTime: Long = 0L

    companion object {
        private const val TAG = "MesStatusRecogListener"
    }

    override fun onAsrReady() {
        super.onAsrReady()
        speechEndTime = 0L
        channel.invokeMethod("onSpeechResult", listOf("", "asr.ready"))
    }

    override fun onAsrBegin() {
        super.onAsrBegin()
        channel.invokeMethod("onSpeechResult", listOf("", "asr.begin"))
    }

    override fun onAsrEnd() {
        super.onAsrEnd()
        speechEndTime = System.currentTimeMillis()
        channel.invokeMethod("onSpeechResult", listOf("", "asr.end"))
    }

    /**
     * Only the first entry of results is sent, so an empty array throws before super runs.
     */
    override fun onAsrPartialResult(results: Array<String>, recogResult: RecogResult) {
        channel.invokeMethod("onSpeechResult", listOf(results[0], "asr.partial"))
        super.onAsrPartialResult(results, recogResult)
    }

    override fun onAsrFinalResult(results: Array<String>, recogResult: RecogResult) {
        super.onAsrFinalResult(results, recogResult)
        channel.invokeMethod("onSpeechResult", listOf(results[0], "asr.final"))
    }

    /**
     * The error code, sub-code and description are not passed on; Flutter sees only the
     * "asr.error" tag.
     */
    override fun onAsrFinishError(
        errorCode: Int, subErrorCode: Int, descMessage: String,
        recogResult: RecogResult
    ) {
        super.onAsrFinishError(errorCode, subErrorCode, descMessage, recogResult)

        channel.invokeMethod("onSpeechResult", listOf("", "asr.error"))
    }

    /**
     * This override and the offline and exit ones below only delegate and send nothing over the
     * channel.
     */
    override fun onAsrOnlineNluResult(nluResult: String) {
        super.onAsrOnlineNluResult(nluResult)
    }

    override fun onAsrFinish(recogResult: RecogResult) {
        super.onAsrFinish(recogResult)

        channel.invokeMethod("onSpeechResult", listOf("", "asr.finish"))
    }

    override fun onAsrLongFinish() {
        super.onAsrLongFinish()
        channel.invokeMethod("onSpeechResult", listOf("", "asr.long-speech.finish"))
    }

    override fun onOfflineLoaded() {
        super.onOfflineLoaded()
    }

    override fun onOfflineUnLoaded() {
        super.onOfflineUnLoaded()
    }

    override fun onAsrExit() {
        super.onAsrExit()
    }

}
