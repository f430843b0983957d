/*
 * Wraps a platform SpeechRecognizer made together with this object and forwards its callbacks to
 * the given IRecogListener, turning result bundles into RecogResult. start builds a free-form
 * recognize intent with partial results turned on and copies every param into it. stop, cancel and
 * release pass through to the recognizer.
 */
package com.solratia.velvovia.common_module.asr.recog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.dalvenix.core.log.L
import com.solratia.velvovia.common_module.asr.recog.listener.IRecogListener

/**
 * Speech recognition on Android's SpeechRecognizer: the params become the recognizer intent's
 * extras ("pid" the language), and its callbacks reach the listener.
 */
class MyRecognizer(context: Context, private val listener: IRecogListener) {
    companion object {
        private const val TAG = "MyRecognizer"
    }

    /**
     * Nullable so that release can drop it; every later call goes through ?. and does nothing.
     */
    private var recognizer: SpeechRecognizer? = SpeechRecognizer.createSpeechRecognizer(context).apply {
        setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = listener.onAsrReady()

            override fun onBeginningOfSpeech() = listener.onAsrBegin()

            override fun onRmsChanged(rmsdB: Float) {}

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() = listener.onAsrEnd()

            override fun onError(error: Int) {
                // The platform's error code is passed on with sub-code 0 and an empty result;
                // onAsrFinish is not called after an error.
                listener.onAsrFinishError(error, 0, "recognizer error $error", RecogResult())
            }

            override fun onResults(results: Bundle?) {
                val result = recogResult(results)
                // Final results go out only when the bundle has texts, but onAsrFinish follows in
                // every case, so the listener sees a finish even when nothing was heard.
                if (result.results.isNotEmpty()) {
                    listener.onAsrFinalResult(result.results.toTypedArray(), result)
                }
                listener.onAsrFinish(result)
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val result = recogResult(partialResults)
                if (result.results.isNotEmpty()) {
                    listener.onAsrPartialResult(result.results.toTypedArray(), result)
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
    }

    /**
     * A null bundle, or one without the results key, gives an empty list rather than null.
     */
    private fun recogResult(bundle: Bundle?): RecogResult =
        RecogResult(bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())

    fun start(params: Map<String, Any>) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Int and Boolean values stay typed; any other value goes in as its toString, so a Long 5
        // becomes the string "5".
        params.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        (params["pid"] as? String)?.takeIf { it.isNotEmpty() }?.let {
            // The loop above has already copied pid as a plain extra; only a non-empty String also
            // sets the language, so a pid given as a number sets none.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
        }
        L.info(TAG, "start %s", params.keys)
        recognizer?.startListening(intent)
    }

    fun stop() {
        recognizer?.stopListening()
    }

    fun cancel() {
        recognizer?.cancel()
    }

    fun release() {
        recognizer?.destroy()
        recognizer = null
        // Exit is reported after the recognizer is destroyed, so a StatusRecogListener reads NONE
        // once release returns.
        listener.onAsrExit()
    }
}
