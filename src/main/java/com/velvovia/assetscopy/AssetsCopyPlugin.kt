package com.velvovia.assetscopy

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink
import okio.source

public class AssetsCopyPlugin(private val mRegistrar: Registrar) : MethodCallHandler {
    companion object {
        /** Plugin registration. */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "com.velvovia.assetscopy")
            channel.setMethodCallHandler(AssetsCopyPlugin(registrar))
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" ->
                result.success("Running on Android: ${Build.VERSION.RELEASE}")

            "copyFile" -> {
                // The arguments must be a map; any other type throws a ClassCastException here.
                val map = call.arguments as Map<*, *>
                val input: String? = map["input"] as String?
                val output: String? = map["output"] as String?
                if (input != null && output != null) {
                    // Launch a coroutine to perform the file copy on the IO dispatcher.
                    CoroutineScope(Dispatchers.IO).launch {
                        val success = copyFile(input, output)
                        result.success(success)
                    }
                } else {
                    // Missing input or output is reported as false, the same result as a failed
                    // copy.
                    result.success(false)
                }
            }

            else -> result.success("Android calling method not recognized")
        }
    }

    internal fun copyFile(input: String, output: String): Boolean {
        // Ensure the output directory exists
        val outputFile = File(output)
        val outputParentDir = outputFile.parentFile
        // parentFile is null for a bare file name, and then there is no directory to create.
        if (outputParentDir == null || !outputParentDir.exists()) {
            outputFile.parentFile?.mkdirs()
        }

        // Check if the output file exists and is not empty
        if (outputFile.exists() && outputFile.length() != 0L) {
            return true
        }

        return try {
            // Open the asset input stream
            val inputStream = mRegistrar.context().assets.open(mRegistrar.lookupKeyForAsset(input))

            // Use Okio to write the file
            outputFile.sink().buffer().use { sink ->
                inputStream.source().use { sink.writeAll(it) }
            }
            true
        } catch (e: Exception) {
            // Any open or write error yields false instead of propagating; a partly written file
            // is removed, so that the next call copies again.
            println("AssetsCopyPlugin Error copying $input to $output")
            outputFile.delete()
            false
        }
    }
}
