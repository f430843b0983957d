/*
 * Registers the "okimage" MethodChannel and routes its three calls to OkDownload by method name.
 * Every call is handled in a coroutine on the IO dispatcher, so blocking work such as the Glide
 * download stays off the main thread, while replies are posted back on the main thread. Detaching
 * removes the handler and cancels the scope.
 */
package com.dralavio.okimage

import android.content.Context
import android.util.Log

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** OkImagePlugin */
class OkImagePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Owns the coroutines of every call; cancelling it on detach does not reach the replies
     * OkDownload posts through GlobalScope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var context: Context
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // The application context is handed to Glide, so its downloads are tied to the application
        // rather than to a screen.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "okimage")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        scope.launch(Dispatchers.IO) {
            try {
                when (call.method) {
                    "flutterDownload" -> {
                        // !! throws NullPointerException when the call carries no arguments; being
                        // a RuntimeException, it is also answered as an error below.
                        val argument = call.arguments<Map<String, Any>>()!!
                        // The casts throw when an argument is missing or has another type; that is
                        // answered as an error below.
                        val key = argument["key"] as String
                        val url = argument["url"] as String
                        val header = argument["headers"] as Map<String, String>
                        OkDownload.flutterDownload(result, channel, key, url, header)
                    }
                    "glintDownload" -> {
                        val argument = call.arguments<Map<String, Any>>()!!
                        val url = argument["url"] as String
                        val savePath = argument["savePath"] as String
                        OkDownload.glintDownload(result, url, savePath)
                    }
                    "glideDownload" -> {
                        val argument = call.arguments<Map<String, Any>>()!!
                        val url = argument["url"] as String
                        OkDownload.glideDownload(context, result, url)
                    }
                    else -> {
                        launch(Dispatchers.Main) { result.notImplemented() }
                    }
                }
            } catch (e: RuntimeException) {
                // Only RuntimeException is caught, which covers the null and cast failures above;
                // the error reply is posted to the main thread like every other reply.
                launch(Dispatchers.Main) { result.error("error", Log.getStackTraceString(e), null) }
            }
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        scope.cancel()
    }
}
