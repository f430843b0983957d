/*
 * Top-level helpers that read device, OS locale and app package details and return them as
 * strings. Locale and version-code reads branch on the SDK level. Each helper that can throw
 * catches the error, prints it and falls back to a default: null for locale values, an empty
 * string for the app name and version name, and "0" for the version code.
 */
package com.galvolia.vms

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.galvolia.vms.hiido.DeviceManagerV2

fun getDeviceId(context: Context): String {
    return DeviceManagerV2.getHdid(context)
}

fun getSysCountry(context: Context):String?{
    return try {
        // Configuration.locales exists from API 24 (N), and index 0 is the user's top preferred
        // locale; older devices read the deprecated single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0).country
        } else {
            context.resources.configuration.locale.country
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        // Any failure reading the configuration returns null to the caller instead of throwing.
        null
    }
}

fun getSysLanguage(context: Context):String?{
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0).language
        } else {
            context.resources.configuration.locale.language
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        null
    }
}

fun getSysVerCode():String {
    // The SDK level as a decimal string, for example 33 becomes "33".
    return "${Build.VERSION.SDK_INT}"
}

fun getPhoneModel():String {
    return Build.MODEL
}

fun getAppName(context:Context):String{
    // Stays empty when the label can't be read or any lookup throws.
    var appName = ""
    try {
        val label = context.packageManager?.getPackageInfo(
            context.packageName,
            0
        )?.applicationInfo?.loadLabel(context.packageManager)
        // label is null when any link in the safe-call chain is null. loadLabel reads a label
        // resource or, when the manifest gives the label as plain text, that text.
        if (label != null) {
            appName = label.toString()
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return appName
}

fun getAppVerName(context: Context): String {
    var appVersionName = ""
    try {
        appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return appVersionName
}

fun getAppVerCode(context: Context): String {
    // Left at 0 if the package lookup throws, so the caller then gets "0".
    var appVersionCode = 0L
    try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The int versionCode is deprecated from API 28 (P); longVersionCode also holds
        // versionCodeMajor in its upper 32 bits.
        appVersionCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            (packageInfo.versionCode).toLong()
        } else {
            packageInfo.longVersionCode
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
    return "$appVersionCode"
}
