package com.solratia.velvovia.common_module

import android.app.Activity
import android.os.Build
import android.util.Log

import com.solratia.velvovia.common_module.alarm.AlarmService
import com.solratia.velvovia.common_module.asr.AsrService

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CommonModulePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var asrService: AsrService
  private var activity: Activity? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Set before initMecoChannel(), which installs its handler through this companion reference.
    // While it stays null, callMecoMethod queues calls instead of sending them.
    mecoMethodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "MecoMethodChannel")
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "common_module")
    channel.setMethodCallHandler(this)
    // Created after channel is assigned, because AsrService holds this channel.
    asrService = AsrService(channel)
    initMecoChannel()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if(AsrService.METHOD_LIST.contains(call.method)){
      asrService.onMethodCall(call, result)
    } else if(call.method == "updateSplashInfoList"){
      // Replies to Dart first, then sends "onSplashClosed" back over the common_module channel,
      // not the Meco one.
      result.success("1")
      callNativeMethod("onSplashClosed", null)
    } else if(AlarmService.METHOD_LIST.contains(call.method)){
      // activity is null until onAttachedToActivity runs. The screen methods then do nothing but
      // still report success.
      AlarmService.onMethodCall(call, result, activity)
    }else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    mecoMethodChannel?.setMethodCallHandler(null)
    channel.setMethodCallHandler(null)
  }

  fun callNativeMethod(methodName: String, argument: Any?){
    channel.invokeMethod(methodName, argument)
  }

  /**
   * Replays every queued call, in the order the calls were queued. An empty queue does nothing.
   */
  fun invokePreSendMethodList(){
    while(preSendMethodList.isNotEmpty()) {
      preSendMethodList.removeAt(0).apply {
        callMecoMethod(methodName, argument, result)
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {

  }

  fun initMecoChannel(){
    mecoMethodChannel?.setMethodCallHandler { call, result ->
      if (call.method == "init") {
        invokePreSendMethodList()
        result.success(1)
      } else {
        result.notImplemented()
      }
    }

  }

  companion object {
    var mecoMethodChannel: MethodChannel? = null

    // native call meco method list, before init
    private val preSendMethodList = mutableListOf<ChannelMethodInfo>()

    /**
     * native call meco method
     * if meco-assistant process not init, native pre send method params, wait meco init, and invoke
     */
    fun callMecoMethod(methodName: String, argument: Any?, result: MethodChannel.Result?){
      if(mecoMethodChannel != null){
        Log.d("CommonModulePlugin", "invoke methodName :$methodName")
        mecoMethodChannel?.invokeMethod(methodName, argument, result)
      } else {
        Log.d("CommonModulePlugin", "channel is null,  methodName :$methodName , add preSendMethodList.")
        preSendMethodList.add(ChannelMethodInfo(methodName, argument, result))
      }
    }
  }
}
