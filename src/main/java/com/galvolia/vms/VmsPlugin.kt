/*
 * A Flutter plugin that exposes the PluginUtils helpers to Dart over a method channel named "vms".
 * onAttachedToEngine must run first, because it stores the application context and registers this
 * object as the channel's handler. onMethodCall then maps each method name to one helper and
 * replies at once with its value. Unrecognised names get notImplemented, and onDetachedFromEngine
 * unregisters the handler.
 */
package com.galvolia.vms

import android.content.Context
import android.os.Build
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class VmsPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        const val METHOD_GET_PHONE_MODEL = "getPhoneModel"
        const val METHOD_GET_DEVICE_ID = "getDeviceId"
        const val METHOD_GET_SYS_VER_CODE = "getSysVerCode"
        const val METHOD_GET_SYS_COUNTRY = "getSysCountry"
        const val METHOD_GET_SYS_LANGUAGE = "getSysLanguage"
        const val METHOD_GET_APP_NAME = "getAppName"
        const val METHOD_GET_APP_VER_CODE = "getAppVerCode"
        const val METHOD_GET_APP_VER_NAME = "getAppVerName"
    }


    /**
     * Both lateinit fields are set only in onAttachedToEngine, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept so the helpers do not depend on an activity's lifetime.
        context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vms")
    channel.setMethodCallHandler(this)
  }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            METHOD_GET_PHONE_MODEL -> result.success(getPhoneModel())
            METHOD_GET_DEVICE_ID -> result.success(getDeviceId(context))
            METHOD_GET_SYS_VER_CODE -> result.success(getSysVerCode())
            // The country and language helpers can return null, which reaches Dart as null.
            METHOD_GET_SYS_COUNTRY -> result.success(getSysCountry(context))
            METHOD_GET_SYS_LANGUAGE -> result.success(getSysLanguage(context))
            METHOD_GET_APP_NAME -> result.success(getAppName(context))
            METHOD_GET_APP_VER_CODE -> result.success(getAppVerCode(context))
            METHOD_GET_APP_VER_NAME -> result.success(getAppVerName(context))
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further calls reaching this instance. The channel field itself is
    // left as it is.
    channel.setMethodCallHandler(null)
  }
}
