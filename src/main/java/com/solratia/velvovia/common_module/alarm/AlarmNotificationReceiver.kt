package com.solratia.velvovia.common_module.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Opens an alarm from its notification: stops the alarm sound, unless Dart asked to keep it for
 * this alarm, and shows the alarm's page.
 */
class AlarmNotificationReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_JUMP_URL = "jumpUrl"

        /** Whether the alarm sound keeps playing when the next alarm is opened. */
        @Volatile
        var keep = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        val jumpUrl = intent.getStringExtra(EXTRA_JUMP_URL) ?: return
        if (!keep) {
            AlarmSoundPlayer.getInstance(context).stop()
        }
        keep = false
        AlarmService.showAlarm(context, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), jumpUrl)
    }
}
