/*
 * Plays the device's default alarm tone, or the default ringtone when there is none, in a loop
 * through one process-wide MediaPlayer. start and stop are synchronized on the instance, and they
 * are the only code that touches the player field.
 */
package com.solratia.velvovia.common_module.alarm

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.dalvenix.core.log.L

/**
 * Plays the device's alarm sound in a loop until stopped.
 */
class AlarmSoundPlayer private constructor(private val context: Context) {
    companion object {
        private const val TAG = "AlarmSoundPlayer"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AlarmSoundPlayer? = null

        @JvmStatic
        fun getInstance(context: Context): AlarmSoundPlayer =
            instance ?: synchronized(this) {
                // Holds the application context rather than the caller's, and the second check
                // inside the lock means only one instance is ever made.
                instance ?: AlarmSoundPlayer(context.applicationContext).also { instance = it }
            }
    }

    private var player: MediaPlayer? = null

    @Synchronized
    fun start() {
        if (player?.isPlaying == true) {
            return
        }
        // Releases a player that exists but is no longer playing before a new one is built.
        stop()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            )
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.isLooping = true
            mediaPlayer.prepare()
            mediaPlayer.start()
            player = mediaPlayer
        } catch (e: Exception) {
            L.error(TAG, "cannot play the alarm sound %s", uri, e)
            // On failure the new player is released and the field stays null, so a later start
            // tries again.
            mediaPlayer.release()
        }
    }

    @Synchronized
    fun stop() {
        player?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        player = null
    }
}
