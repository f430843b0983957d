/*
 * Bridges Flutter method-channel calls to a speech recognizer and keeps the credentials and
 * recognizer between calls. onMethodCall sends each name to init, start, stop, cancel or release.
 * init must run first: it stores the credentials, sets online parameters and builds a recognizer
 * whose listener reports events back over the same channel. Until then the recognizer is null, so
 * its start, stop, cancel and release calls do nothing. start builds a parameter map from the
 * stored fields, runs a check whose result is only logged, and then starts recognition.
 */
package com.solratia.velvovia.common_module.asr

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.solratia.velvovia.common_module.asr.recog.AutoCheck
import com.solratia.velvovia.common_module.asr.recog.MyRecognizer
import com.solratia.velvovia.common_module.asr.recog.listener.IRecogListener
import com.solratia.velvovia.common_module.asr.recog.listener.MessageStatusRecogListener
import com.dalvenix.core.app.BaseApp
import com.dalvenix.core.log.L
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AsrService(val channel: MethodChannel) {

    companion object {

        const val TAG = "AsrService"

        /**
         * Holds the same five method names that onMethodCall handles.
         */
        val METHOD_LIST =
            arrayListOf("asrInit", "asrStart", "asrStop", "asrCancel", "asrRelease")
    }

    /**
     * asr识别类
     */
    var myRecognizer: MyRecognizer? = null

    /**
     * asr设置类
     */
    lateinit var apiParams: CommonRecogParams

    /**
     * Set by init and read by fetchParams on every start; each becomes an empty string when the
     * caller omits that argument.
     */
    var appId: String = ""
    var apiKey: String = ""
    var secretKey: String = ""
    var language: String = ""

    /**
     * Each handled name replies success(true) after its action returns, even when no recognizer
     * exists; any other name falls through with no reply from here.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "asrInit" -> {
                init(call, result)
                result.success(true)
            }
            "asrStart" -> {
                start()
                result.success(true); }
            "asrStop" -> {
                stop()
                result.success(true)
            }
            "asrCancel" -> {
                cancel()
                result.success(true)
            }
            "asrRelease" -> {
                release()
                result.success(true)
            }
        }
    }

    /**
     * The result argument is unused because onMethodCall sends the reply; apiParams is lateinit
     * and is assigned only here.
     */
    fun init(call: MethodCall, result: MethodChannel.Result) {
        appId = call.argument("appId") ?: ""
        apiKey = call.argument("apiKey") ?: ""
        secretKey = call.argument("secretKey") ?: ""
        language = call.argument("language") ?: ""
        //默认为在线asr功能，
        apiParams = OnlineRecogParams()
        val listener: IRecogListener = MessageStatusRecogListener(channel)
        myRecognizer = MyRecognizer(BaseApp.getContext(), listener)
    }

    /**
     * Builds a new map on each call, so values from a later init apply on the next start; the
     * stored language is sent under the key "pid".
     */
    private fun fetchParams(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        params["appid"] = appId
        params["key"] = apiKey
        params["secret"] = secretKey
        params["pid"] = language
        //vad检测方式：touch
        params["vad"] = "touch"
        params["vad.endpoint-timeout"] = 10000
        return params
    }


    fun start() {
        L.info(TAG, "start")
        val params: Map<String, Any> = fetchParams()
        // The handler runs on the main looper; when AutoCheck posts MSG_CHECKED with itself as
        // obj, its error message is logged while holding that instance's lock.
        val autoCheck =
            AutoCheck(BaseApp.getContext(), object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    if (msg.what == AutoCheck.MSG_CHECKED) {
                        val autoCheck = msg.obj as AutoCheck
                        synchronized(autoCheck) {
                            L.info(TAG, autoCheck.obtainErrorMessage())
                        }
                    }
                }
            }, false)
        // The check and the recognizer get the same map, and recognition starts whatever the check
        // reports.
        autoCheck.checkAsr(params)
        myRecognizer?.start(params)
    }

    fun stop() {
        L.info(TAG, "stop")
        myRecognizer?.stop()
    }

    fun cancel() {
        L.info(TAG, "cancel")
        myRecognizer?.cancel()
    }

    fun release() {
        // The if has no braces, so only the log line depends on it; the release call below is
        // null-safe anyway.
        if (myRecognizer != null)
            L.info(TAG, "release")
        myRecognizer?.release()
    }
}
