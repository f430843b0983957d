package com.solratia.velvovia.common_module

import io.flutter.plugin.common.MethodChannel

/**
 *  缓存meco assistant to native MethodChannel
 */
internal class ChannelMethodInfo(val methodName: String,val argument: Any?, val result: MethodChannel.Result?)
