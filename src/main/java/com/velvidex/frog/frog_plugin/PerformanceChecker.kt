/*
 * Samples this process's open file-descriptor count every 15 seconds on a single named background
 * thread. It keeps a readable summary in fdInfo, which the crash callback attaches to reports.
 * startCheckFD lazily creates the one-thread pool and submits the sampling loop. stopCheckFD shuts
 * the pool down and nulls it, and the loop watches for that to exit.
 */
package com.velvidex.frog.frog_plugin

import android.os.Process
import android.util.Log
import com.dalvenix.core.log.L
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class PerformanceChecker private constructor() {
    companion object {
        /**
         * A single shared instance is created on first access under a lock.
         */
        val instance: PerformanceChecker by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            PerformanceChecker()
        }
    }

    //检查文件句柄FD的线程池
    private var checkFDThreadPool: ExecutorService? = null
    var isCanCheckFD = false

    //上一个状态时的文件句柄FD的数量
    @Volatile
    private var currentFDCount: Int = 0

    //文件句柄FD信息
    @Volatile
    var fdInfo: String = ""


    /**
     * 开始检查当前进程打开的文件句柄FD
     */
    fun startCheckFD() {
        try {
            // The lock makes sure concurrent first calls create only one pool.
            synchronized(this@PerformanceChecker) {
                if (checkFDThreadPool == null) {
                    checkFDThreadPool = Executors.newFixedThreadPool(1, ThreadFactory { runnable ->
                        Thread(runnable).apply {
                            name = "PerformanceChecker_CheckFD_Thread"
                            priority = Thread.NORM_PRIORITY
                        }
                    })
                }
                Log.i("YES_FD", "startCheckFD start")

                // The loop keeps running while the pool field is non-null. It checks again after
                // each 15000 ms sleep, so a stop during the sleep skips the final sample.
                checkFDThreadPool?.execute(Runnable {
                    while (checkFDThreadPool != null) {
                        try {
                            Thread.sleep(1000 * 15)
                        } catch (t: Throwable) {
                            // shutdownNow interrupts the worker, and the sleep then throws and
                            // ends the task here.
                            Log.e("YES_FD", "startCheckFD() Thread.sleep error:$t")
                            return@Runnable
                        }
                        if (checkFDThreadPool == null) {
                            return@Runnable
                        }
                        listFd()
                    }
                })
            }
        } catch (throwable: Throwable) {
            Log.e("YES_FD", "startCheckFD() error:$throwable")
        }
    }

    /**
     * Nulling the field is what the sampling loop watches for, alongside the interrupt from
     * shutdownNow.
     */
    fun stopCheckFD() {
        try {
            checkFDThreadPool?.shutdownNow()
            checkFDThreadPool = null
        } catch (throwable: Throwable) {
            Log.e("YES_FD", "stopCheckFD() error:$throwable")
        }
    }

    private fun listFd() {
        try {
            // Each entry under /proc/<pid>/fd is one open descriptor. If the directory cannot be
            // listed, listFiles returns null and the previous summary stays unchanged.
            val fdPath = "/proc/" + Process.myPid() + "/fd"
            val fdFiles = File(fdPath).listFiles()
            if (fdFiles != null) {
                val fileCount = fdFiles.size
                val oldFDCount = currentFDCount
                // The difference is taken against the last sample. Going from 120 to 135 gives
                // diffCount 15, and the first sample's diff equals its count because the stored
                // count starts at 0.
                val diffCount = fileCount - currentFDCount
                currentFDCount = fileCount
                fdInfo = "currentFDCount:${currentFDCount}, oldFDCount:${oldFDCount}, diffCount:${diffCount}"
                Log.i("YES_FD", "fdInfo: $fdInfo")
                L.info("YES_FD", "fdInfo: $fdInfo")
            }
        } catch (throwable: Throwable) {
            Log.e("YES_FD", "listFd END error:$throwable")
        }
    }

    fun doStrictMode() {
    }
}
