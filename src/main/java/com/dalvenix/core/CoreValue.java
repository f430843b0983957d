/*
 * Holds process-wide app values in static fields: init (or the reduced initSimple) fills them once
 * at application start, and static getters read them. init runs its steps in a fixed order: tag,
 * ext config and main handler, debug and snapshot flags, executor logger, log paths, screen sides,
 * then version, install and channel values, and last the emulator check. The debug override and
 * the emulator flags are set by tasks posted to ExecutorCenter, so a read made right after init
 * may still see the earlier value or the default false. The client strings are built on first use
 * under a lock and then cached in volatile fields.
 */
package com.dalvenix.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dalvenix.core.app.AppConfig;
import com.dalvenix.core.app.BaseApp;
import com.dalvenix.core.app.IAppChannelConfigProvider;
import com.dalvenix.core.file.FileStorage;
import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;
import com.dalvenix.core.thread.ExecutorCenter;
import com.dalvenix.core.thread.WorkRunnable;
import com.dalvenix.core.thread.pool.LogUtil;
import com.dalvenix.core.util.ChannelUtils;
import com.dalvenix.core.util.Config;
import com.dalvenix.core.util.FP;
import com.dalvenix.core.util.ResourceUtils;
import com.dalvenix.core.util.StringUtils;
import com.dalvenix.core.util.Utils;
import com.dalvenix.core.util.emulator.EmulatorCheckUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 核心值获取工具
 */
public final class CoreValue {

    /**
     * Config key holding a UriSetting ordinal; getUriSetting reads it and setUriSetting writes it.
     */
    public static final String PREF_URI_SETTING = "PREF_URI_SETTING";

    private static final String TAG = "CoreValue";

    /**
     * Config int key for a persisted debug override: 1 means on, 0 means off, as written by
     * setDebuggable.
     */
    private static final String CONFIG_DEBUGGABLE_KEY = "ark_debuggable";

    /**
     * Returned when no override is stored, which means "no local setting".
     */
    private static final int CONFIG_DEBUGGABLE_DEFAULT = -1;

    /**
     * Key read from the JSON data of gCoreExtConfig when no local override exists.
     */
    private static final String KEY_DEBUGGABLE = "constant_debuggable";

    /**
     * Config boolean that the first launch sets to true; while it is absent the launch counts as a
     * first install.
     */
    private static final String KEY_FIRST_INSTALL = "ark_first_install";

    /**
     * Config key holding "versionName-versionCode" from the previous launch; it is compared
     * against the current value to detect a cover install.
     */
    public static final String KEY_LOCAL_Version = "local_version";

    /**
     * Set by initSimple or init; isMainProcess compares it with the package name.
     */
    public static String sProcessName;

    /**
     * Meta-data TAG or the last package segment; in non-main processes initLog appends the process
     * name.
     */
    public static String gTag;

    public static Application gContext;

    public static CoreExtConfig gCoreExtConfig;

    public static Handler gMainHandler;

    /**
     * Larger of the display's pixel width and height, so it does not depend on orientation;
     * gShortSide holds the smaller one.
     */
    public static int gLongSide;

    public static int gShortSide;

    private static String sPackageName;

    /**
     * Captured when the class is loaded; uptime measures from here.
     */
    private static final long sStartupRealTime = SystemClock.elapsedRealtime();

    private static String sChannelName;

    private static String sCurrentChannelName;

    private static String sFlavor;

    private static int sVersionCode;

    private static String sVersionName;

    /**
     * Volatile because a background task in initDebugValue and callers of setDebuggable can write
     * it while other threads read it.
     */
    private static volatile boolean gDebuggable;

    private static boolean gIsSnapshot;

    private static boolean sFirstInstall = false;

    private static boolean sCoverInstall = false;

    private static volatile boolean sIsEmulator = false;

    private static volatile boolean sIsX86Arch = false;

    private static volatile boolean sIsGoogleRom = false;

    /**
     * An empty string means "not built yet": getClient, getClientCompat and getCpu64BitInfo
     * rebuild their value while it is empty.
     */
    private static volatile String sClient = "";

    private static volatile String sCPU64Info = "";

    private static volatile String sClientCompat = "";

    /**
     * Ordinals are persisted under PREF_URI_SETTING, so reordering the constants changes what
     * stored values mean.
     */
    public enum UriSetting {
        Debug,
        Test,
        Product
    }

    /**
     * Sets only the process name and context; a later init keeps this process name because it
     * resolves the name only when it is empty.
     */
    static void initSimple(Application context) {//运行core最简单的配置
        sProcessName = Utils.getProcessName();
        gContext = context;
    }

    /**
     * Order matters: initTag must run before initLog uses gTag, gCoreExtConfig must exist before
     * the posted debug task reads it, and both flags must be set before initLog and the last line
     * call isTestEnv.
     */
    static void init(Application context) {
        if (StringUtils.isNullOrEmpty(sProcessName)) {
            // App module 中可能会先进行初始化
            sProcessName = Utils.getProcessName();
        }
        gContext = context;
        initTag();
        gCoreExtConfig = new CoreExtConfig();
        gMainHandler = new Handler(Looper.getMainLooper());
        initDebugValue(context);
        initSnapshotValue(context);
        initExecute();
        initLog();
        initScreenValue(context);
        initCommonValue(context);
        detectEmulator();
        // Uses the synchronous debug value; the posted override may not have run yet.
        CoreUtils.setIsTestEnv(isTestEnv());
    }

    private static void initTag() {
        String tag = ResourceUtils.getMetaValue(gContext, "TAG");
        // Example: package "com.example.demo" with no TAG meta-data gives tag "demo".
        if (FP.empty(tag)) {//没有配置TAG，默认使用包名的最后一级为tag
            String packContext = gContext.getPackageName();
            String[] paks = packContext.split("\\.");
            tag = paks[paks.length - 1];
        }
        gTag = tag;
    }

    /**
     * Sets the flag from Utils.isDebugMode at once, then posts a task that may replace it. A
     * stored Config int wins (greater than 0 is true, 0 is false). Otherwise the
     * constant_debuggable key in the ext config JSON is used, and a true value there also lowers
     * the log level to DEBUG.
     */
    private static void initDebugValue(final Context context) {
        gDebuggable = Utils.isDebugMode(context);
        ExecutorCenter.getInstance().post(new WorkRunnable() {
            @Override
            public String getTag() {
                return "CoreValue initDebugValue()";
            }

            @Override
            public void run() {
                int configDebuggable = Config.getInstance(context).getInt(
                    CONFIG_DEBUGGABLE_KEY,
                    CONFIG_DEBUGGABLE_DEFAULT
                );
                // Example: if setDebuggable(false) stored 0 earlier, the flag stays false even on
                // a debug build and the JSON is not consulted.
                if (configDebuggable != CONFIG_DEBUGGABLE_DEFAULT) {
                    // 有本地配置，使用本地配置
                    gDebuggable = configDebuggable > 0;
                } else {
                    JSONObject data = gCoreExtConfig.data();
                    if (data != null) {
                        try {
                            if (data.has(KEY_DEBUGGABLE)) {
                                boolean debug = data.getBoolean(KEY_DEBUGGABLE);
                                gDebuggable = debug;
                                if (debug) {
                                    L.setLogLevel(Log.DEBUG);
                                }
                            }
                        } catch (Exception e) {
                            Utils.dwAssert(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * A build counts as a snapshot when its versionName contains "-SNAPSHOT", e.g.
     * "1.2.0-SNAPSHOT".
     */
    private static void initSnapshotValue(Context context) {
        try {//该值是除初始化外，确定值
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            gIsSnapshot = versionName.contains("-SNAPSHOT");
        } catch (PackageManager.NameNotFoundException e) {
            gIsSnapshot = false;
        }
    }

    /**
     * Test environments log at DEBUG. Logs go to the parent of the SD card root when that storage
     * exists; otherwise they go to the internal cache dir.
     */
    private static void initLog() {//初始化日志配置
        if (isTestEnv()) {
            L.setLogLevel(Log.DEBUG);
        }
        if (!isMainProcess()) {
            // Example: tag "demo" in process "com.example.demo:push" becomes
            // "demo/com.example.demo:push".
            gTag = String.format("%s/%s", gTag, sProcessName);
        }
        Log.e(TAG, "gTag " + gTag);
        L.TAG = gTag;
        L.isStoreExist = FileStorage.isStoreExist(FileStorage.Location.SDCard);
        L.sLogPath = String.format("/%s/logs", gTag);
        String logName = "log" + File.separator;
        if (!isMainProcess()) {
            logName = logName + Utils.getProcessName();
        }
        // The cache dir is always under the internal files dir: "log/" for the main process, or
        // "log/<process name>" for other processes.
        L.sLogCacheDir = BaseApp.getContext().getFilesDir().getAbsolutePath() + File.separator + logName;
        if (L.isStoreExist) {
            L.sLogDir = FileStorage.getInstance()
                .getRootDir(FileStorage.Location.SDCard)
                .getParentFile()
                .getAbsolutePath();
        } else {
            L.sLogDir = L.sLogCacheDir;
        }
        // LogProxy is pointed at the same root and relative path that L uses.
        LogProxy.resetRoot(L.sLogDir);
        LogProxy.resetLogPath(L.sLogPath);
        L.setLogEnable(true);
        L.debug(TAG, "log:%s,cache:%s", L.sLogDir, L.sLogCacheDir);
    }

    private static void initExecute() {
        // Routes executor pool messages into L; the overload that takes a Throwable logs at error
        // level.
        ExecutorCenter.setLogger(new LogUtil.Logger() {
            @Override
            public void info(String format, String msg) {
                L.info(format, msg);
            }

            @Override
            public void info(String log, Throwable e) {
                L.error(log, e);
            }
        });
    }

    private static void initScreenValue(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Example: 1080x2340 in portrait or 2340x1080 in landscape both give long 2340 and short
        // 1080.
        gLongSide = Math.max(width, height);
        gShortSide = Math.min(width, height);
    }

    /**
     * Reads package version values, then works out whether this launch is a first install or a
     * cover install, then resolves the channel.
     */
    private static void initCommonValue(Context context) {
        try {
            sPackageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(sPackageName, 0);
            sVersionCode = pi.versionCode;
            sVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The first launch finds false, sets the key, and marks sFirstInstall; later launches find
        // true.
        boolean isFirstInstall = Config.getInstance(context).getBoolean(KEY_FIRST_INSTALL, false);
        if (!isFirstInstall) {
            Config.getInstance(context).setBoolean(KEY_FIRST_INSTALL, true);
            sFirstInstall = true;
        }

        //获取本地版本号
        String versionName = sVersionName + "-" + sVersionCode;
        if (!sFirstInstall) {
            String localVersionName = Config.getInstance(context).getString(KEY_LOCAL_Version, "");
            // A cover install needs a stored, non-empty, different version string; an empty stored
            // value does not count.
            if (!TextUtils.isEmpty(localVersionName) && !versionName.equals(localVersionName)) {
                sCoverInstall = true;
            }
        }
        // Written on every launch, so the next launch compares against this one.
        Config.getInstance(context).setString(KEY_LOCAL_Version, versionName);
        String channel = ChannelUtils.getChannel(context);
        IAppChannelConfigProvider channelConfigProvider = AppConfig.getIAppChannelConfigProvider();
        // An optional provider may map the raw channel to another value.
        if(channelConfigProvider != null) {
            channel = channelConfigProvider.getChannel(channel);
        }
        sChannelName = channel;
        sCurrentChannelName = ChannelUtils.getCurrentChannel(context);
    }

    private static void detectEmulator() {
        // Runs off the caller's thread; until the task ends, isEmulator, isX86Arch, isGoogleRom
        // and isSpecialPhone return false.
        ExecutorCenter.getInstance().post(new WorkRunnable() {
            @Override
            public String getTag() {
                return "detectEmulator";
            }

            @Override
            public void run() {
                sIsEmulator = EmulatorCheckUtil.getSingleInstance().isEmulator(gContext);
                sIsX86Arch = EmulatorCheckUtil.getSingleInstance().isX86Arch();
                sIsGoogleRom = EmulatorCheckUtil.getSingleInstance().isGoogleRom();
                L.info(TAG, "detectEmulator: %b, sIsX86Arch:%b ,sIsGoogleRom:%b ", sIsEmulator, sIsX86Arch, sIsGoogleRom);
            }
        });
    }

    /**
     * 是否是debug状态
     *
     * @return true 为debug状态
     */
    public static boolean debuggable() {
        // Only warns; it still returns the current value, which is false unless something has set
        // it.
        if (gContext == null) {
            L.warn("CoreValue not init yet!");
        }
        return gDebuggable;
    }

    /**
     * versionCode
     *
     * @return versionCode
     */
    public static int versionCode() {
        return sVersionCode;
    }

    /**
     * versionName
     *
     * @return versionName
     */
    public static String versionName() {
        return sVersionName;
    }

    /**
     * 渠道
     *
     * @return 渠道号
     */
    public static String channelName() {
        return sChannelName;
    }

    public static String currentChannelName() {
        return sCurrentChannelName;
    }

    /**
     * 获取Client字段
     *
     * @return Client
     */
    public static String getClient() {
        // Builds "android;SDK;BRAND:MODEL;versionName;versionCode;emulatorType : ...;CPU info;"
        // once. The emulator part uses the cached flags, so a first call made before
        // detectEmulator finishes caches "null".
        if (TextUtils.isEmpty(sClient)) {
            synchronized (CoreValue.class) {
                if (TextUtils.isEmpty(sClient)) {
                    StringBuilder b = new StringBuilder("android;");
                    try {
                        b.append(android.os.Build.VERSION.SDK_INT + ";");
                        b.append(android.os.Build.BRAND + ":" + android.os.Build.MODEL + ";");
                        b.append(CoreValue.versionName()).append(";");
                        b.append(CoreValue.versionCode()).append(";");
                        if (isEmulator()) {
                            // 如须更细的划分，可以采用EmulatorCheckUtil.getSingleInstance().getEmulatorType()
                            b.append("emulatorType : other;");
                        } else if (isX86Arch() || isGoogleRom()) {
                            b.append("emulatorType : aosp;");
                        } else {
                            b.append("emulatorType : null;");
                        }
                        b.append(getCpu64BitInfo()).append(";");
                    } catch (Exception e) {
                        CoreUtils.crashIfDebug(e, "getClient exception");
                    }
                    // Runs even after an exception, so a partial string is cached and is not
                    // rebuilt.
                    sClient = b.toString();
                }
            }
        }
        return sClient;
    }

    /**
     * 获取客户端信息
     *
     * @return 客户端信息
     */
    public static String getClientCompat() {
        // Like getClient, but adds the release version before the SDK level. It runs the emulator
        // check directly instead of using the cached flags, and names the detected emulator type.
        if (TextUtils.isEmpty(sClientCompat)) {
            synchronized (CoreValue.class) {
                if (TextUtils.isEmpty(sClientCompat)) {
                    StringBuilder b = new StringBuilder("android;");
                    try {
                        b.append(android.os.Build.VERSION.RELEASE).append(":")
                            .append(android.os.Build.VERSION.SDK_INT).append(";");
                        b.append(android.os.Build.BRAND + ":" + android.os.Build.MODEL + ";");
                        b.append(CoreValue.versionName()).append(";");
                        b.append(CoreValue.versionCode()).append(";");
                        if (EmulatorCheckUtil.getSingleInstance().isEmulator(gContext)) {
                            b.append("IsEmulator:true;");
                            if (TextUtils.isEmpty(EmulatorCheckUtil.getSingleInstance().getEmulatorType())) {
                                b.append("emulatorType:others;");
                            } else {
                                b.append("emulatorType:").append(EmulatorCheckUtil.getSingleInstance().getEmulatorType()).append(";");
                            }
                        } else {
                            b.append("IsEmulator:false;");
                            // Appends an empty field in place of the emulator type, so both
                            // branches produce the same number of fields.
                            b.append(";");
                        }
                        b.append(getCpu64BitInfo() + ";");
                    } catch (Exception e) {
                        CoreUtils.crashIfDebug(e, "getClient exception");
                    }
                    sClientCompat = b.toString();
                }
            }
        }
        return sClientCompat;
    }

    /**
     * Gives "CPU:  64 bit" or "CPU:  32 bit", with two spaces because both the prefix and the
     * suffix carry one.
     */
    public static String getCpu64BitInfo() {
        if (TextUtils.isEmpty(sCPU64Info)) {
            synchronized (CoreValue.class) {
                if (TextUtils.isEmpty(sCPU64Info)) {
                    StringBuilder b = new StringBuilder("CPU: ");
                    // Substring match on the comma-joined ABI list; only arm64-v8a counts as 64
                    // bit.
                    if (getSupportAbiList().contains("arm64-v8a")) {
                        b.append(" 64 bit");
                    } else {
                        b.append(" 32 bit");
                    }
                    sCPU64Info = b.toString();
                }
            }
        }
        return sCPU64Info;
    }

    /**
     * Joins Build.SUPPORTED_ABIS with commas, e.g. "arm64-v8a,armeabi-v7a"; an empty array gives
     * "".
     */
    public static String getSupportAbiList() {

        String[] abis = Build.SUPPORTED_ABIS;

        StringBuilder sb = new StringBuilder();
        int len = abis.length;
        if (len > 0) {
            sb.append(abis[0]);
            for (int i = 1; i < len; i++) {
                sb.append(",").append(abis[i]);
            }
        }
        return sb.toString();
    }

    public static void setDebuggable(boolean debuggable) {
        // Stores 1 or 0 so that the next launch's initDebugValue prefers it over the JSON value;
        // the in-memory flag changes even if the save fails.
        if (!Config.getInstance(gContext).setInt(CONFIG_DEBUGGABLE_KEY, debuggable ? 1 : 0)) {
            CoreUtils.crashIfDebug("config save fail");
        }
        gDebuggable = debuggable;
    }

    public static long uptime() {
        // Milliseconds since class load, including time spent in deep sleep.
        return SystemClock.elapsedRealtime() - sStartupRealTime;
    }

    public static boolean isTestEnv() {
        // True for snapshot builds or when the debug flag is on.
        return gIsSnapshot || debuggable();
    }

    public static boolean isSnapshot() {
        return gIsSnapshot;
    }

    /**
     * Outside a test environment the result is always Product. In a test environment, a stored
     * value of -1 (none) gives Test, a valid ordinal gives that constant, and an out-of-range
     * value falls back to Product.
     */
    public static UriSetting getUriSetting() {
        if (isTestEnv()) {
            int setting = Config.getInstance(gContext).getInt(PREF_URI_SETTING, -1);
            if (setting == -1) {
                return UriSetting.Test;
            } else if (setting > -1 && setting < UriSetting.values().length) {
                return UriSetting.values()[setting];
            }
        }
        return UriSetting.Product;
    }

    public static void setUriSetting(UriSetting setting) {
        if (isTestEnv() && setting != null) {
            // Uses the synchronous setter; the call is ignored outside a test environment or for
            // null.
            Config.getInstance(gContext).setIntSync(PREF_URI_SETTING, setting.ordinal());
        }
    }

    public static boolean isMainProcess() {
        // False while the process name is unknown; it also needs gContext to be set.
        return !FP.empty(sProcessName)
            && gContext.getPackageName().equals(sProcessName);
    }

    /**
     * 是否是第一次安装
     *
     * @return true第一次安装
     */
    public static boolean isFirstInstall() {
        return sFirstInstall;
    }

    /**
     * 是否是覆盖安装
     *
     * @return true是覆盖安装
     */
    public static boolean isCoverInstall() {
        return sCoverInstall;
    }

    /**
     * 是否为手机模拟器环境
     *
     * @return true 模拟器
     */
    public static boolean isEmulator() {
        return sIsEmulator;
    }

    /**
     * 是否为X86芯片
     *
     * @return true 是 false 不是
     */
    public static boolean isX86Arch() {
        return sIsX86Arch;
    }

    public static boolean isGoogleRom() {
        return sIsGoogleRom;
    }

    public static boolean isSpecialPhone() {
        // True if any of the three detection flags is set; all three start false.
        return sIsEmulator || sIsX86Arch || sIsGoogleRom;
    }

    public static boolean isExternal() {
        // Any flavor other than "official" (case-insensitive) is external; a null or empty flavor
        // logs an error and returns false.
        if (!TextUtils.isEmpty(sFlavor)) {
            return !sFlavor.toLowerCase().equals("official");
        } else {
            L.error(TAG, "sFlavor == null");
        }
        return false;
    }

    public static String getFlavor() {
        return sFlavor;
    }

    public static void setFlavor(String flavor) {
        // Nothing in init sets the flavor, so isExternal relies on this call.
        sFlavor = flavor;
    }
}
