/*
 * Serves three download paths for the Flutter channel: a streaming OkHttp request, a Glint
 * download to a file path, and a Glide cache download. Each path answers its MethodChannel.Result,
 * the OkHttp and Glide paths through GlobalScope coroutines on the main dispatcher. The OkHttp
 * path replies as soon as headers arrive, with status, length and headers. It then pushes the body
 * to Dart as onProgress chunks tagged with the caller's key and ends with onFinish, so Dart must
 * match events to downloads by that key.
 */
package com.dralavio.okimage

import android.content.Context
import android.util.Log

import com.bumptech.glide.Glide
import com.dralavio.glint.download.GlintDownload
import com.dralavio.glint.download.GlintDownloadListener

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkDownload {

    /**
     * One client is shared by every flutterDownload call, so they share its connection pool and
     * dispatcher.
     */
    private val sClient: OkHttpClient = OkHttpClient.Builder().build()

    fun flutterDownload(
        result: MethodChannel.Result,
        channel: MethodChannel,
        key: String,
        url: String,
        header: Map<String, String>,
    ) {
        val request = Request.Builder().url(url)
        val headers = Headers.Builder()
        // Headers.add would keep repeated names, but a Map holds one value per name, so each
        // header name is sent once.
        header.entries.forEach {
            headers.add(it.key, it.value)
        }
        request.headers(headers.build())
        // enqueue runs the request on OkHttp's own threads and returns at once; the result is
        // answered later from the callbacks below.
        sClient.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network failures reach Dart as code "error" with the stack trace text as the
                // message, answered on the main thread as every reply is.
                GlobalScope.launch(Dispatchers.Main) {
                    result.error("error", Log.getStackTraceString(e), null)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val responseBody = response.body
                        ?: return

                    val code = response.code
                    val contentLength = responseBody.contentLength()
                    val responseHeader: MutableMap<String, String> = HashMap()
                    // Headers.get returns the last value for a name, so a repeated header such as
                    // Set-Cookie reaches Dart as a single string.
                    val names = response.headers.names()
                    for (name in names) {
                        val header = response.headers[name] ?: ""
                        responseHeader[name] = header
                    }
                    val resultMap: MutableMap<String, Any> = HashMap()
                    resultMap["statusCode"] = code
                    // contentLength is -1 when the server sends no length, as with chunked
                    // responses.
                    resultMap["contentLength"] = contentLength
                    resultMap["headers"] = responseHeader
                    // This success goes out before any body bytes are read, so Dart gets headers
                    // first and the body only through channel events.
                    GlobalScope.launch(Dispatchers.Main) {
                        result.success(resultMap)
                    }
                    // Reads in chunks of at most 2048 bytes; a 5000-byte body might arrive as
                    // 2048, 2048 and 904, though read may return fewer bytes each time.
                    val buffer = ByteArray(2 * 1024)
                    var len: Int
                    val body = responseBody.source()
                    try {
                        while (body.read(buffer).also { len = it } != -1) {
                            val progressMap: MutableMap<String, Any> = HashMap()
                            progressMap["key"] = key
                            // The buffer is refilled by the next read before the main-thread
                            // launch may have run, so each event carries its own copy of exactly
                            // len bytes.
                            progressMap["progress"] = buffer.copyOfRange(0, len)
                            GlobalScope.launch(Dispatchers.Main) {
                                channel.invokeMethod("onProgress", progressMap)
                            }
                        }
                    } finally {
                        val finishMap: MutableMap<String, Any> = HashMap()
                        finishMap["key"] = key
                        // Posted after every onProgress launch for this download, so it is queued
                        // behind them on the main dispatcher; also when the connection drops
                        // mid-body, so Dart stops waiting (it holds contentLength to compare).
                        GlobalScope.launch(Dispatchers.Main) {
                            channel.invokeMethod("onFinish", finishMap)
                        }
                    }
                    body.close()
                }
            }
        })
    }

    fun glintDownload(result: MethodChannel.Result, url: String, savePath: String) {
        // Unlike the other two paths, replies here are sent straight from the listener, with
        // mainThread(true) set on the request.
        GlintDownload.download(url, savePath)
            .mainThread(true)
            .execute(object : GlintDownloadListener() {
                override fun onStart() {
                    super.onStart()
                }

                override fun onSuccess(file: File) {
                    super.onSuccess(file)
                    // Dart receives the absolute path of the saved file.
                    result.success(file.absolutePath)
                }

                override fun onDownloadFail(error: Throwable, response: Response?) {
                    super.onDownloadFail(error, response)
                    result.error("error", Log.getStackTraceString(error), null)
                }
            })
    }

    fun glideDownload(context: Context, result: MethodChannel.Result, url: String) {
        try {
            // get() blocks the calling thread until Glide has the file in its cache; the plugin
            // calls this from an IO coroutine, so the main thread is not held.
            val file = Glide.with(context).download(url).submit().get()
            GlobalScope.launch(Dispatchers.Main) {
                result.success(file.absolutePath)
            }
        } catch (e: Exception) {
            GlobalScope.launch(Dispatchers.Main) {
                result.error("error", Log.getStackTraceString(e), null)
            }
        }
    }
}
