/*
 * Two Activity extensions that switch whether this activity shows over the lock screen and wakes
 * the display. On API 27 and later they use the Activity setters, and on older versions they add
 * or clear the matching window flags, including keep-screen-on. Only the "on" variant touches the
 * keyguard; the "off" variant resets display settings and does not lock the device again.
 */
package com.solratia.velvovia.common_module.alarm

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

/**
 * 点亮屏幕，显示页面时的操作
 */
@Suppress("DEPRECATION")
fun Activity.turnScreenOnAndKeyguardOff() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    } else {
        window.addFlags(FLAG_KEEP_SCREEN_ON or FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON)
    }
    val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // A null callback means the caller is not told whether the keyguard was dismissed or the
    // request was cancelled.
    keyguardManager.requestDismissKeyguard(this, null)
}

/**
 * 恢复锁屏显示设置，取消屏幕常亮
 */
@Suppress("DEPRECATION")
fun Activity.turnScreenOffAndKeyguardOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    } else {
        window.clearFlags(FLAG_KEEP_SCREEN_ON or FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON)
    }
}
