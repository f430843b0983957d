package com.solratia.velvovia.common_module.asr.recog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.speech.SpeechRecognizer

/**
 * Checks what a recognition needs (a recognizer, the permissions, the account params) and
 * reports through the handler's message 100, with itself as the message's object.
 */
class AutoCheck(private val context: Context, private val handler: Handler, private val enableOffline: Boolean) {
    companion object {
        const val MSG_CHECKED = 100
    }

    private val errors = mutableListOf<String>()

    fun checkAsr(params: Map<String, Any>) {
        synchronized(this) {
            errors.clear()
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                errors.add("no speech recognizer on this device")
            }
            if (!granted(Manifest.permission.RECORD_AUDIO)) {
                errors.add("RECORD_AUDIO not granted")
            }
            if (!enableOffline && !granted(Manifest.permission.INTERNET)) {
                errors.add("INTERNET not granted")
            }
            listOf("appid", "key", "secret").filter { params[it]?.toString().isNullOrEmpty() }.forEach {
                errors.add("param $it is empty")
            }
        }
        handler.obtainMessage(MSG_CHECKED, this).sendToTarget()
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** What the last check found wrong, one item a line; "" when all is well. */
    fun obtainErrorMessage(): String = synchronized(this) { errors.joinToString("\n") }
}
