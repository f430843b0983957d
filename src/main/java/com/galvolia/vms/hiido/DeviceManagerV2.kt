package com.galvolia.vms.hiido

import android.content.Context
import java.util.UUID

/**
 * The device id of this install: made once, then kept in the app's preferences.
 */
object DeviceManagerV2 {
    private const val PREFS = "hiido_device"
    private const val KEY_HDID = "hdid"

    @JvmStatic
    @Synchronized
    fun getHdid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_HDID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(KEY_HDID, it).apply()
        }
    }
}
