/*
 * Runs the alarm-related Flutter channel calls on the native side. It starts or stops the alarm
 * sound player, opens the system pages for notification and overlay permissions, switches
 * lock-screen display on the current activity, and sets the receiver's keep flag. Each handled
 * branch replies success(true) once its action has been started, without waiting for any outcome.
 * showAlarm opens the app's launch activity and hands it a jump URL that carries the notification
 * id.
 */
package com.solratia.velvovia.common_module.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.dalvenix.core.app.BaseApp
import com.dalvenix.core.log.L

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AlarmService {

    companion object {
        const val TAG = "AlarmService"

        /**
         * The plugin sends a call here only when its name is in this list, so a new case added to
         * the when block must also be added here.
         */
        val METHOD_LIST = arrayListOf(
            "alarmNotifyPermission",
            "alarmDisplayOverPermission",
            "alarmSoundStart",
            "alarmSoundStop",
            "alarmSoundKeep",
            "alarmTurnScreenOnAndKeyguardOff",
            "alarmTurnScreenOffAndKeyguardOn"
        )

        fun onMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?) {
            L.info("alarm", "AlarmService,onMethodCall,${call.method}")
            when (call.method) {
                "alarmSoundStart" -> {
                    AlarmSoundPlayer.getInstance(BaseApp.getContext()).start()
                    result.success(true)
                }
                "alarmNotifyPermission" -> {

                    val intent = Intent()
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, BaseApp.getContext().packageName)
                    // startActivity is called on the application context, not on an Activity, so
                    // the new-task flag is needed for the launch to be allowed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    BaseApp.getContext().startActivity(intent)
                    result.success(true)
                }

                "alarmTurnScreenOffAndKeyguardOn" -> {
                    // activity is null when no activity is attached; the screen change is then
                    // skipped, but success(true) is still sent.
                    activity?.turnScreenOffAndKeyguardOn()
                    result.success(true)
                }

                "alarmDisplayOverPermission" -> {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + BaseApp.getContext().packageName)
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    BaseApp.getContext().startActivity(intent)
                    result.success(true)
                }
                "alarmTurnScreenOnAndKeyguardOff" -> {
                    activity?.turnScreenOnAndKeyguardOff()
                    result.success(true)
                }
                "alarmSoundKeep" -> {
                    AlarmNotificationReceiver.keep = true
                    result.success(true)
                }
                "alarmSoundStop" -> {
                    AlarmSoundPlayer.getInstance(BaseApp.getContext()).stop()
                    result.success(true)
                }
                else -> {

                }
            }
        }

        @JvmStatic
        fun showAlarm(context: Context, notificationId: Int, jumpUrl: String) {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            launchIntent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                //携带通知 id 打开跳转链接
                it.data = Uri.parse(jumpUrl + "&notificationId=$notificationId")
                context.startActivity(it)
            }
        }
    }
}
