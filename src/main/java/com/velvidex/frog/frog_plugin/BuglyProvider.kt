/*
 * Sets up Bugly crash reporting based on a few device checks, as an IConfigProvider. initDefault
 * gathers root, x86 ABI, model-list and Android 6.0.1 signals, then registers CrashProxy and
 * CrashReport under either the release or the debug app ID. It also installs a crash callback that
 * attaches PerformanceChecker's latest file-descriptor summary to each report. initDebug,
 * afterInit and initProduct only log, and initTest allocates memory without end.
 */
package com.velvidex.frog.frog_plugin

import android.os.Build
import com.dalvenix.core.CoreValue
import com.dalvenix.core.app.BaseApp
import com.dalvenix.core.app.IConfigProvider
import com.dalvenix.core.crash.CrashProxy
import com.dalvenix.core.log.L
import com.dalvenix.core.util.Utils
import com.tencent.bugly.crashreport.CrashReport
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class BuglyProvider : IConfigProvider {

    private val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    private val BUGLY_DEBUG_APP_ID = "YOUR_BUGLY_DEBUG_APP_ID"


    override fun initDebug() {
        L.info("IConfigProvider", "initDebug")
    }

    override fun afterInit() {
        L.info("IConfigProvider", "afterInit")
    }

    override fun initProduct() {
        L.info("IConfigProvider", "initProduct")
    }

    override fun initDefault() {
        val isRooted = isRooted
        val cpus = supportCPU
        val isEmulator = isX86Cpu(cpus)
        val model = Build.MODEL
        // Matching ignores case and looks for a substring, so a Build.MODEL of "Xiaomi mi note 3
        // Pro" matches "Mi Note 3".
        val isFilterModel = models.any { model.contains(it, ignoreCase = true) }
        val isRelease601 = "6.0.1" == releaseVersion

        L.info("IConfigProvider", "initDefault,isRooted:%b, isEmulator:%b, isFilterModel:%b", isRooted, isEmulator, isFilterModel)

        //user is non-snapshot and  is not test版 and user no root and  is not Emulator and no is release601
        if (!CoreValue.isSnapshot() && !Utils.isDebugMode(BaseApp.getContext()) && !isRooted && !isEmulator && !isFilterModel && !isRelease601) {
            // The release ID is used only when every check passes: not a snapshot build, not debug
            // mode, not rooted, no x86-like ABI, no listed model and not Android 6.0.1. The final
            // false passes debug mode off to CrashReport.
            CrashProxy.setAppId(BUGLY_APP_ID)
            L.info("initCrashReport", BUGLY_APP_ID)
            CrashReport.initCrashReport(BaseApp.getContext(), BUGLY_APP_ID, false)
        } else {
            // Any one failed check sends the device here, and CrashReport is initialised with the
            // debug ID and its debug flag set to true.
            CrashProxy.setAppId(BUGLY_DEBUG_APP_ID)
            L.info("initCrashReport", BUGLY_DEBUG_APP_ID)
            CrashReport.initCrashReport(BaseApp.getContext(), BUGLY_DEBUG_APP_ID, true)
        }

        // When the crash map is non-null, it gets the latest FD summary under "fdInfo". That value
        // is an empty string until PerformanceChecker has finished at least one sample.
        CrashProxy.setCrashCallback { _, _, _, _, map ->
            map?.put("fdInfo", PerformanceChecker.instance.fdInfo)
        }

        val builder = StringBuffer()
        val cpusLength = cpus.size
        for (index in 0 until cpusLength) {
            builder.append(cpus[index]).append("#")
        }
    }

    /**
     * Adds 1 MiB arrays to a list that stays reachable, inside an unbounded loop, so this call
     * only ends when allocation fails. The "testCrash" channel method uses it.
     */
    override fun initTest() {
        L.info("IConfigProvider", "initTest")
        val fillMemories = mutableListOf<ByteArray>()
        while (true) {
            fillMemories.add(ByteArray(1024 * 1024))
        }
    }

    val models = arrayOf("Mi Note 3", "MI NOTE 3", "Nexus 4")

    private fun isX86Cpu(cpus: Array<String>): Boolean {
        // A substring test on "86" matches both "x86" and "x86_64". For example, ["arm64-v8a",
        // "armeabi-v7a"] gives false and ["x86_64"] gives true.
        return cpus.any { it.contains("86") }
    }

    private val supportCPU: Array<String>
        get() = Build.SUPPORTED_ABIS

    private val releaseVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Checks if the phone is rooted.
     *
     * @return `true` if the phone is rooted, `false` otherwise.
     */
    private val isRooted: Boolean
        get() {
            // Root counts as present when an "su" file in one of these six directories both exists
            // and is executable. The scan stops at the first hit.
            val paths = arrayOf("/system/xbin/", "/system/bin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/")
            var result = false

            for (path in paths) {
                try {
                    val filePath = path + "su"
                    if (File(filePath).exists() && File(filePath).canExecute()) {
                        result = true
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // An exception also ends the scan, and result stays at whatever it was, which
                    // is false here.
                    break
                }
            }
            return result
        }

    private fun exec(execs: MutableList<String>): String {
        var result = ""
        val builder = ProcessBuilder(execs)
        try {
            val start = builder.start()
            val input = BufferedReader(
                InputStreamReader(start.inputStream)
            )
            while (true) {
                val txt: String = input.readLine()
                result += txt
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

}
