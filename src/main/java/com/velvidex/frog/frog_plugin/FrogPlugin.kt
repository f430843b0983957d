/*
 * Bridges Flutter to native Android services over the "plugins.flutter.frog.io/frog_plugin" method
 * channel. Attaching to the engine stores the application context and content resolver and starts
 * a dedicated HandlerThread. Each incoming call is posted to that thread, so handlers run one at a
 * time off the platform thread, and an uncaught exception becomes a channel error carrying the
 * stack trace. The call handlers reach into device identifiers, crash and log setup, settings
 * screens and connectivity checks. Detaching clears the handler and quits the background looper.
 */
package com.velvidex.frog.frog_plugin

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.NonNull
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.snail.antifake.deviceid.AndroidDeviceIMEIUtil
import com.snail.antifake.jni.EmulatorDetectUtil
import com.dalvenix.core.CoreValue
import com.dalvenix.core.app.BaseApp
import com.dalvenix.core.connect.HttpDns
import com.dalvenix.core.crash.CrashProxy
import com.dalvenix.core.http.monitor.NetworkTime
import com.dalvenix.core.log.L
import com.dalvenix.core.log.LogProxy
import com.dalvenix.core.module.ModuleMgr
import com.dalvenix.core.service.ServiceCenter
import com.dalvenix.core.thread.ExecutorCenter
import com.dalvenix.core.thread.WorkRunnable
import com.dalvenix.core.util.DeviceUtils
import com.velvidex.lib.insight.api.Insight
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.util.Locale

/** FrogPlugin */
class FrogPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    /**
     * Set in onAttachedToEngine, and read for ANDROID_ID and the Bluetooth or device name. Until
     * attach it is null, and those lookups then give null or "".
     */
    private var contentResolver: ContentResolver? = null

    private var applicationContext: Context? = null

    private var androidId: String? = null

    /**
     * Wraps the looper of the "FrogPluginBackgroundHandler" thread. While it is null, before
     * attach or after detach, onMethodCall posts nothing.
     */
    private var backgroundHandler: Handler? = null

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.flutter.frog.io/frog_plugin")
        channel.setMethodCallHandler(this)
        contentResolver = flutterPluginBinding.applicationContext.contentResolver
        applicationContext = flutterPluginBinding.applicationContext
        val flutterEngine = flutterPluginBinding.flutterEngine
        registerFrogPlugins(flutterEngine)
        // A single HandlerThread serialises every method call in the order it arrives, so a slow
        // call delays the ones queued behind it.
        val thread = HandlerThread("FrogPluginBackgroundHandler")
        thread.start()
        backgroundHandler = Handler(thread.looper)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        backgroundHandler?.post {
            try {
                _onMethodCall(call, result)
            } catch (e: Exception) {
                // The Dart side receives code "error" with the full stack trace as its message and
                // no details.
                result.error("error", Log.getStackTraceString(e), null)
            }
        }
    }


    private fun _onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getDeviceId" ->
                result.success(DeviceUtils.getDeviceId(BaseApp.getContext()))

            "initProvider" -> {
                // Registers the core module and services before delayInit runs, then starts
                // HttpDns, Bugly and CrashProxy in that order. initBugly below repeats only the
                // last two steps.
                ModuleMgr.getInstance().registerModule("com.dalvenix.core.module.CoreModule")
                ServiceCenter.instance().registerServices(ServiceRegister())
                ModuleMgr.getInstance().delayInit()

                HttpDns.instance().init("YOUR_HTTPDNS_ACCOUNT_ID", "YOUR_HTTPDNS_SECRET")
                BuglyProvider().initDefault()
                CrashProxy.init(BaseApp.getContext())

                supportCPU

                CoreValue.isEmulator()
                result.success("ok")
            }

            "initBugly" -> {
                BuglyProvider().initDefault()
                CrashProxy.init(BaseApp.getContext())
                result.success("ok")
            }

            "testCrash" -> {
                // initTest never returns normally, so the "ok" reply is reached only if the loop
                // somehow ends.
                BuglyProvider().initTest()
                result.success("ok")
            }

            "currentTimeMillis" ->
                result.success(NetworkTime.currentTimeMillis())

            "currentLocale" -> {
                // Log buffers are flushed to disk before the locale is returned.
                LogProxy.flushToDisk()
                result.success(currentLocale)
            }

            "getChannelId" ->
                result.success(CoreValue.channelName())

            "flush" -> {
                LogProxy.flushToDisk()
                result.success(true)
            }

            "getGAID" -> {
                // Handed on to ExecutorCenter because the advertising-ID lookup blocks. The reply
                // is sent from that worker once getGAID finishes, and the background handler
                // thread is freed meanwhile.
                ExecutorCenter.getInstance().post(object : WorkRunnable() {
                    override fun run() {
                        val gaid = getGAID()
                        result.success(gaid)
                    }

                    override fun getTag(): String {
                        return "FrogPlugin-getGAID"
                    }
                })
            }

            "getAbsLogPath" ->
                result.success(L.getAbsLogPath())

            "isRunOnEmulator" ->
                result.success(AndroidDeviceIMEIUtil.isRunOnEmulator(BaseApp.getContext()))

            "isEmulatorFromAll" ->
                result.success(EmulatorDetectUtil.isEmulatorFromAll(BaseApp.getContext()))

            "getCountryCode" ->
                result.success(BaseApp.getContext().getSystemService(Context.TELEPHONY_SERVICE).let {
                    (it as TelephonyManager).simCountryIso ?: ""
                })

            "getAndroidId" ->
                result.success(getAndroidId())

            "openNotificationSetting" -> {
                // If applicationContext is null, no settings screen opens but the call still
                // replies true.
                val packageName = applicationContext?.packageName
                val intent = Intent()
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                applicationContext?.startActivity(intent)
                result.success(true)
            }

            "getBluetoothName" -> {
                val cResolver = contentResolver
                // On API 31 (S) and below the name comes from Settings.Secure "bluetooth_name",
                // and above that from Settings.Global.DEVICE_NAME. With no content resolver the
                // reply is "".
                val deviceName: String = if (cResolver == null) {
                    ""
                } else if (Build.VERSION.SDK_INT <=
                        Build.VERSION_CODES.S) { //31
                    Settings.Secure.getString(cResolver, "bluetooth_name")
                } else {
                    Settings.Global.getString(cResolver, Settings.Global.DEVICE_NAME)
                }
                result.success(deviceName)
            }
            "isVPNConnected" -> {
                val cm = BaseApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network: Network? = cm.activeNetwork
                val nc = cm.getNetworkCapabilities(network)
                // The reply is the string "TRUE" or "FALSE", not a boolean. It is "FALSE" when
                // there is no active network or no capabilities object.
                if (nc!=null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result.success("TRUE");
                } else {
                    result.success("FALSE");
                }
            }

            "reportImediateWithEvent" -> {
                try {
                    // The "eventId" and "entry" arguments are read from the call. The event is
                    // committed to Insight only when "entry" is present, yet the reply is "ok"
                    // either way.
                    val eventId: String? = call.argument<String>("eventId")
                    val map = call.argument<HashMap<String, Any>>("entry")
                    if (map != null) {
                        Insight.getInstance().commit(eventId, map)
                    }
                    result.success("ok")
                } catch (e: Exception) {
                    // A failure here is logged and answered with success(null), so the Dart caller
                    // never sees a channel error from this method.
                    L.info("reportPlugin", "Exception:" + e.message + ", ")
                    result.success(null)
                }
            }

            "openAppSetting" -> {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                // Builds a URI of the form "package:<packageName>" so the app-details screen opens
                // for this app.
                val uri = Uri.fromParts("package", applicationContext?.packageName, null)
                intent.data = uri
                applicationContext?.startActivity(intent)
                result.success(true)
            }

            else -> {

            }
        }
    }

    /**
     * The value is cached after the first non-null read. A null resolver or a null ANDROID_ID
     * leaves the cache empty, and the next call tries again.
     */
    private fun getAndroidId(): String? {
        if (androidId == null) {
            contentResolver?.let {
                androidId = Settings.Secure.getString(it, Settings.Secure.ANDROID_ID)
            }
        }
        return androidId
    }

    private val supportCPU: Array<String>
        get() = Build.SUPPORTED_ABIS

    /**
     * Returns the default locale as a BCP 47 tag, for example Locale("en", "US") becomes "en-US".
     */
    private val currentLocale: String
        get() {
            val locale = Locale.getDefault()
            return getLocaleTag(locale)
        }

    private fun getLocaleTag(locale: Locale): String {
        return locale.toLanguageTag()
    }

    /**
     * Blocks while Play Services resolves the ID, which is why it runs on an ExecutorCenter
     * worker. IOException, Play Services being unavailable and any other exception, including a
     * null applicationContext, are logged and turn into "".
     */
    fun getGAID(): String? {
        var advertisingIdInfo: AdvertisingIdClient.Info? = null
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext!!)
        } catch (e: IOException) {
            Log.e("getGAID", "IOException")
        } catch (e: GooglePlayServicesNotAvailableException) {
            Log.e("getGAID", "GooglePlayServicesNotAvailableException")
        } catch (e: Exception) {
            Log.e("getGAID", "Exception:${e}")
        }

        val gaid: String
        // A missing info object or a null id both give an empty string, so callers never receive
        // null.
        if (advertisingIdInfo?.id != null) {
            gaid = advertisingIdInfo.id
            Log.w("getGAID", "gaid:${gaid}")
        } else {
            gaid = ""
        }
        return gaid
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Pending posted calls are dropped, and the looper quits once its current message is done.
        backgroundHandler?.removeCallbacksAndMessages(null)
        backgroundHandler?.looper?.quitSafely()
        backgroundHandler = null
    }

    private fun registerFrogPlugins(flutterEngine: FlutterEngine) {
    }
}
