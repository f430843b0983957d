/*
 * Bridges a Flutter method channel named "speech" to one native speech engine held in a static
 * field, so every plugin instance shares the same engine. Calls from Dart arrive in onMethodCall,
 * which dispatches by name to initEngine, startEngine, endEngine, uninitEngine or sendText and
 * returns each boolean outcome as the call result. initEngine has to succeed first: it creates the
 * engine once, applies options and a log folder, and registers a listener that forwards each
 * engine message to Dart as "onSpeechMessage" through the main-thread handler. The other engine
 * methods return false while no engine exists, and detaching from the Flutter engine stops and
 * destroys it.
 */
package com.example.speech;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.dalvenix.core.log.L;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 语音插件实现类
 * 基于Flutter插件架构，通过MethodChannel与Flutter层通信
 * 提供语音引擎的初始化、启动、停止、销毁以及文本发送功能
 *
 * <p>主要功能：
 * <ul>
 * <li>语音引擎生命周期管理（初始化、启动、停止、销毁）</li>
 * <li>文本发送和语音交互</li>
 * <li>调试日志管理和文件清理</li>
 * <li>与Flutter层的消息通信</li>
 * </ul>
 */
public class SpeechPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  private static final String TAG = "SpeechPlugin";

  // 语音引擎实例 - 静态变量，确保单例
  private static SpeechEngine mSpeechEngine = null;

  // Flutter方法通道 - 用于与Flutter层通信
  private MethodChannel channel;
  
  // Android应用上下文
  private Context applicationContext;
  
  // 主线程Handler - 用于在主线程中执行UI相关操作
  private Handler mainHandler;

  /**
   * Flutter插件附加到引擎时的回调
   * 在这里初始化方法通道、应用上下文和环境
   * 
   * @param binding Flutter插件绑定对象，包含引擎信息和应用上下文
   */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // 创建方法通道，用于与Flutter层进行方法调用
    channel = new MethodChannel(binding.getBinaryMessenger(), "speech");
    // Registering here lets Dart calls reach onMethodCall; onDetachedFromEngine removes the
    // handler again by passing null.
    channel.setMethodCallHandler(this);
    // 获取应用上下文，用于后续的文件操作和资源访问
    applicationContext = binding.getApplicationContext();
    // 初始化SpeechEngine环境
    // 参数：第一个是Context，第二个是Application实例
    SpeechEngineGenerator.PrepareEnvironment(applicationContext, (Application) applicationContext);
    
    // 初始化主线程Handler，用于在主线程中执行UI相关操作
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * 处理来自Flutter层的方法调用
   * 根据方法名分发到对应的处理逻辑
   *
   * @param call   Flutter方法调用对象，包含方法名和参数
   * @param result 方法调用结果回调，用于返回执行结果给Flutter
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Each branch passes its boolean straight to result.success, so a failed engine step reaches
    // Dart as false rather than as an error; only unknown method names produce notImplemented.
    switch (call.method) {
      case "initEngine":
        // 初始化语音引擎，需要传入应用ID、密钥和令牌
        result.success(initEngine(
                call.argument("appid"),
                call.argument("appkey"),
                call.argument("token")));
        break;
      case "startEngine":
        // 启动语音引擎，需要传入启动配置和Hello消息
        result.success(startEngine(call.argument("startJson"), call.argument("helloText")));
        break;
      case "endEngine":
        // 停止语音引擎，但不销毁实例
        result.success(endEngine());
        break;
      case "uninitEngine":
        // 销毁语音引擎，释放所有资源
        result.success(uninitEngine());
        break;
      case "sendText":
        // 向语音引擎发送文本消息
        result.success(sendText(call.argument("chatTextQueryJson")));
        break;
      case "getPlatformVersion":
        // 获取平台版本信息，用于调试和版本检查
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      default:
        // 对于未实现的方法，返回notImplemented
        result.notImplemented();
    }
  }

  /**
   * Flutter插件从引擎分离时的回调
   * 在这里清理资源、停止所有操作
   * 
   * @param binding Flutter插件绑定对象
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Unhooking the handler first stops new Dart calls from reaching this instance while the
    // engine is shut down below.
    channel.setMethodCallHandler(null);
    // 清理主线程Handler
    if (mainHandler != null) {
      // Dropping queued runnables discards engine messages not yet forwarded to Dart, and the null
      // handler makes the listener skip posting from then on.
      mainHandler.removeCallbacksAndMessages(null);
      mainHandler = null;
    }
    // 停止引擎
    endEngine();
    // 如果引擎已初始化，销毁引擎
    if(mSpeechEngine != null){
      // uninitEngine also resets the static field, so a later initEngine, even from a new plugin
      // instance, creates a fresh engine.
      uninitEngine();
    }
  }

  /**
   * 初始化语音引擎
   * 顺序：createEngine -> setContext -> 配置参数 -> initEngine -> 设置监听器
   * 
   * @param appId 应用ID，用于标识应用
   * @param appKey 应用密钥，用于身份验证
   * @param token 访问令牌，用于API调用授权
   * @return 初始化是否成功
   */
  private boolean initEngine(String appId, String appKey, String token) {
    try {
      // 如果引擎实例不存在，先创建引擎
      if(mSpeechEngine == null){
        // The engine is created and given the context only while the static field is empty; a
        // second initEngine call reuses it and just reapplies the options below.
        L.info(TAG, "创建引擎." + appId);
        // 创建语音引擎实例
        mSpeechEngine = SpeechEngineGenerator.getInstance();
        // 创建引擎
        mSpeechEngine.createEngine();
        
        //设置android context
        mSpeechEngine.setContext(applicationContext);
      }
      
      // 打印SDK版本信息，用于调试
      L.info(TAG, "SDK version: " + mSpeechEngine.getVersion());
      
      // These options are set ahead of the initEngine call below, following the order given in the
      // method's doc comment.
      L.info(TAG, "配置初始化参数.");
      // 设置引擎名称为对话模式
      mSpeechEngine.setOptionString("engine_name", "dialog");
      // 设置应用ID，用于标识应用
      mSpeechEngine.setOptionString("appid", appId);
      // 设置应用密钥，用于身份验证
      mSpeechEngine.setOptionString("appkey", appKey);
      // 设置访问令牌，用于API调用授权
      mSpeechEngine.setOptionString("token", token);
      // 设置资源ID
      mSpeechEngine.setOptionString("resource_id","volc.speech.dialog");
      // 用户ID
      mSpeechEngine.setOptionString("uid","UID");
      // 设置对话服务地址
      mSpeechEngine.setOptionString("dialog_address","wss://openspeech.bytedance.com");
      // 设置对话服务URI端点
      mSpeechEngine.setOptionString("dialog_uri","/api/v3/realtime/dialogue");

      //设置调试日志路径 - 使用应用外部缓存目录下的文件夹
      File externalCacheDir = applicationContext.getExternalCacheDir();
      File debugLogDir = new File(externalCacheDir, "speech_log");
      // If mkdirs fails, cleanupDebugPathFiles finds no directory, logs a warning and returns
      // without deleting anything.
      if (!debugLogDir.exists()) {
        debugLogDir.mkdirs();
      }
      // Cleanup runs before the path is handed to the engine, so files the engine adds in this
      // session are only counted at the next initEngine.
      String debugLogPath = debugLogDir.getAbsolutePath();
      
      // 清理旧的调试文件，只保留最新的10个文件
      cleanupDebugPathFiles(debugLogPath);
      
      // 设置调试路径
      mSpeechEngine.setOptionString("debug_path", debugLogPath);
      // 设置日志级别为TRACE，记录所有日志信息
      mSpeechEngine.setOptionString("log_level", "TRACE");
      L.info(TAG, "设置语音引擎调试路径," + debugLogPath);
      
      L.info(TAG, "引擎初始化.");
      // 初始化语音引擎，传入配置好的参数
      int initResult = mSpeechEngine.initEngine();
      // A nonzero code is logged and returned as false; the listener is then not registered, so no
      // engine messages reach Dart.
      if (initResult != 0) {
        L.error(TAG, "Init Engine Failed: " + initResult);
        return false;
      }else{
        // 设置监听器，用于接收语音引擎的消息回调
        mSpeechEngine.setListener(new SpeechEngine.SpeechListener() {
          @Override
          public void onSpeechMessage(int type, byte[] data, int len) {
            L.info(TAG, "onSpeechMessage: " + type);
            // 确保在主线程中调用Flutter方法
            if (channel != null && mainHandler != null) {
              // Flutter channel calls have to be made on the platform main thread, so invokeMethod
              // is posted through mainHandler; once the channel or handler is gone the message is
              // dropped.
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  try {
                    // 发送方法到Flutter层，通知语音消息
                    HashMap<String, Object> arguments = new HashMap<>();
                    // Dart receives the message under the keys type, data and length; the standard
                    // codec delivers the byte array as a Uint8List.
                    arguments.put("type", type);
                    arguments.put("data", data);
                    arguments.put("length", len);
                    channel.invokeMethod("onSpeechMessage", arguments);
                  } catch (Exception e) {
                    // 捕获可能的异常，避免程序崩溃
                    L.error(TAG, "Failed to send onSpeechMessage to Flutter: " + e.getMessage());
                  }
                }
              });
            }
          }
        });
        
        L.info(TAG, "引擎初始化成功!");
        return true;
      }
    } catch (Exception e) {
      L.error(TAG, "initEngine exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * 启动语音引擎
   * 先发送停止指令，再发送启动指令，确保引擎状态一致
   * 
   * @param startJson 启动配置JSON字符串
   * @param helloText Hello消息文本，用于初始问候语
   * @return 启动是否成功
   */
  private boolean startEngine(String startJson, String helloText) {
    try {
      // 检查引擎是否已初始化
      if (mSpeechEngine == null) {
        L.error(TAG, "引擎未初始化");
        return false;
      }

      // 先发送停止指令，确保之前可能运行的引擎实例已停止
      mSpeechEngine.sendDirective(2001, "");
      
      // 启动语音引擎，传入完整的启动配置
      L.info(TAG, "Directive: DIRECTIVE_START_ENGINE:" + startJson);
      // Only this directive's return code decides the result; the stop sent just before and the
      // hello directive after it ignore their return codes.
      int result = mSpeechEngine.sendDirective(1000, startJson);
      if (result != 0) {
        L.error(TAG, "启动引擎失败: " + result);
        return false;
      }
      
      // 如果提供了Hello消息，发送问候语
      if (!TextUtils.isEmpty(helloText)) {
        // 构建Hello消息JSON
        String jsonStr = new JSONObject().put("content", helloText).toString();
        // 发送Hello消息指令，用于在引擎启动后播放问候语
        mSpeechEngine.sendDirective(3006, jsonStr);
      }
      
      L.info(TAG, "引擎启动成功");
      return true;
    } catch (Exception e) {
      L.error(TAG, "startEngine exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * Sends the same stop directive that startEngine sends before starting and ignores its return
   * code, so it returns true whenever an engine exists and nothing throws; the instance is kept
   * for a later startEngine.
   */
  private boolean endEngine() {
    try {
      if (mSpeechEngine == null) {
        L.error(TAG, "引擎未初始化");
        return false;
      }
      
      // 停止语音引擎，但不销毁实例
      L.info(TAG, "Directive: DIRECTIVE_SYNC_STOP_ENGINE");
      mSpeechEngine.sendDirective(2001, "");
      L.info(TAG, "引擎停止成功");
      return true;
    } catch (Exception e) {
      L.error(TAG, "endEngine exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * 销毁语音引擎
   * 
   * @return 销毁是否成功
   */
  private boolean uninitEngine() {
    try {
      // A missing engine still returns true, so repeated calls do nothing more; the field is
      // cleared only after destroyEngine returns, so if that throws the old instance stays and
      // false is returned.
      if(mSpeechEngine != null) {
        L.info(TAG, "引擎析构.");
        // 销毁语音引擎，释放所有资源
        mSpeechEngine.destroyEngine();
        mSpeechEngine = null;
        L.info(TAG, "引擎析构完成!");
      }
      return true;
    } catch (Exception e) {
      L.error(TAG, "uninitEngine exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * 向语音引擎发送文本消息
   * 
   * @param chatTextQueryJson 文本消息JSON字符串
   * @return 发送是否成功
   */
  private boolean sendText(String chatTextQueryJson) {
    // The JSON text is passed through as given; the empty check rejects only null or "".
    try {
      // 检查引擎是否已初始化
      if (mSpeechEngine == null) {
        L.error(TAG, "引擎未初始化");
        return false;
      }

      // 检查文本是否为空
      if (TextUtils.isEmpty(chatTextQueryJson)) {
        L.error(TAG, "文本不能为空");
        return false;
      }

      L.info(TAG, "发送文本到语音引擎: " + chatTextQueryJson);
      // 发送文本查询指令，message=chatTextQueryJson
      int result = mSpeechEngine.sendDirective(3009, chatTextQueryJson);

      if (result != 0) {
        L.error(TAG, "发送文本失败: " + result);
        return false;
      }

      L.info(TAG, "文本发送成功");
      return true;
    } catch (Exception e) {
      L.error(TAG, "sendText exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * 清理调试路径下的旧文件
   * 只保留最新的10个文件，删除多余的旧文件
   * 
   * @param debugLogPath 调试日志路径
   */
  private void cleanupDebugPathFiles(String debugLogPath) {
    try {
      File debugDir = new File(debugLogPath);
      if (!debugDir.exists() || !debugDir.isDirectory()) {
        L.warn(TAG, "调试路径不存在或不是目录: " + debugLogPath);
        return;
      }

      // 获取目录下的所有文件
      File[] files = debugDir.listFiles();
      // listFiles returns null when the folder cannot be read; with 10 or fewer entries nothing is
      // removed. Subdirectories are counted like files.
      if (files == null || files.length <= 10) {
        // 文件数量不超过10个，无需清理
        L.info(TAG, "调试路径文件数量未超过10个，无需清理: " + (files != null ? files.length : 0));
        return;
      }

      // 按修改时间排序，最新的在前
      Arrays.sort(files, new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
          // Comparing f2 before f1 sorts newest first; Long.compare avoids the overflow that
          // subtracting two timestamps could cause.
          return Long.compare(f2.lastModified(), f1.lastModified());
        }
      });

      // 删除第10个之后的所有文件
      int deletedCount = files.length - 10;
      // With 14 entries, indexes 10 to 13 hold the four oldest and are deleted; deletedCount stays
      // 4 even if some deletions fail.
      for (int i = 10; i < files.length; i++) {
        File fileToDelete = files[i];
        if (fileToDelete.delete()) {
          L.info(TAG, "删除旧调试文件: " + fileToDelete.getName());
        } else {
          L.warn(TAG, "删除文件失败: " + fileToDelete.getName());
        }
      }

      // Only reached with more than 10 files, so the Math.min value is always 10.
      L.info(TAG, String.format("调试路径清理完成，删除了%d个旧文件，保留了%d个最新文件", 
          deletedCount, Math.min(10, files.length)));
      
    } catch (Exception e) {
      // Failures only log, so a cleanup problem never stops initEngine from continuing.
      L.error(TAG, "清理调试路径文件失败: " + e.getMessage());
    }
  }
}
