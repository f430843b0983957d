/*
 * Application delegate that DefaultApp forwards to, also holding the static application,
 * main-thread handler and activity stack used across core. onCreate runs once per process: it
 * initialises Core minimally to learn the process name and returns early in processes it does not
 * own. It then runs subclass parameter setup, Core, the HTTP client and AppConfig, and posts
 * Constant and UEH setup to the main looper. Last it branches into main-process or other-process
 * init. Subclasses must supply onAppParamInit and may override hooks such as isSelfProcess,
 * loadArouter and onModuleInit.
 */
package com.dalvenix.core.app;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalvenix.core.Core;
import com.dalvenix.core.CoreValue;
import com.dalvenix.core.connect.HttpDns;
import com.dalvenix.core.crash.CrashProxy;
import com.dalvenix.core.http.HttpClient;
import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;
import com.dalvenix.core.module.ModuleMgr;
import com.dalvenix.core.service.ServiceCenter;
import com.dalvenix.core.util.DeviceUtils;
import com.dalvenix.core.util.DontProguardClass;
import com.dalvenix.core.util.VersionUtil;

@DontProguardClass
public abstract class BaseApp implements IAppLifeCycle {

    /**
     * Bound to the main looper at class load, so posted work runs on the UI thread whatever thread
     * posts it.
     */
    public static Handler gMainHandle = new Handler(Looper.getMainLooper());

    private static final String TAG = "BaseApp";

    private static final String MAR_SERVICE_NAME = "marsservice";

    /**
     * Static guard, set before the process check, so a second onCreate in the same process only
     * logs, even in a skipped process.
     */
    private static boolean sInit = false;

    public static ActivityStack gStack = new ActivityStack();

    private static final String DOWNLOAD_CENTER_NAME = "downloader";
    /**
     * Set by init() before onCreate; Constant.init reads it directly.
     */
    public static Application gContext;

    public static Application getContext() {
        return gContext;
    }

    public static Application getApplication() {
        return gContext;
    }

    @Override
    public void init(Application context) {
        gContext = context;
    }

    public void onCreate() {
        if (sInit) {
            L.error(TAG, "had onCreate!!");
            return;
        }
        sInit = true;
        if (!isInSelfProcess()) {
            return;
        }

        onAppParamInit();

        // AppConfig.init below throws unless AppConfig.setProvider was called earlier, for example
        // in onAppParamInit.
        Core.init(getApplication());
        initHttpClient();

        //需要在调用Core.init之后初始化
        AppConfig.init();

        // Posted rather than run, so Constant and UEH initialise after onCreate returns, on a
        // later main-loop pass.
        gMainHandle.post(new Runnable() {
            @Override
            public void run() {
                Constant.init();
                UEH.init();
            }
        });
        L.info(TAG, "app init, v%s-%d-%s-%s-%s-%s", VersionUtil
                .getLocalName(getApplication()), CoreValue.versionCode(), CoreValue.channelName(),
                CoreValue.currentChannelName(), DeviceUtils.getDeviceDesc(), CoreValue.getCpu64BitInfo());

        if (!CoreValue.isMainProcess()) {
            L.info(TAG, "service init, v%s", VersionUtil.getLocalName(getApplication()));
            initInOtherProcess();
        } else {
            initInMainProcess();
        }
    }

    private void initHttpClient() {
        HttpClient.init(getApplication(), new HttpDns.OKHttpDNS(), !CoreValue.debuggable());
    }

    public abstract void onAppParamInit();

    /**
     * True when the process name is unknown or the process is the main one, or the name contains
     * "marsservice" or "downloader", or isSelfProcess accepts it; e.g. a ":downloader" process
     * passes.
     */
    private boolean isInSelfProcess() {
        //初始化后才能拿到当前进程名
        Core.initSimple(getApplication());

        Log.i(TAG, "isInSelfProcess " + CoreValue.isMainProcess() + "--" + CoreValue.sProcessName);

        // An empty name is treated as an owned process so initialisation is not skipped.
        if (TextUtils.isEmpty(CoreValue.sProcessName)) {
            L.error(TAG, "sProcessName == null", CoreValue.sProcessName);
            return true;
        }

        return (CoreValue.isMainProcess())
                || CoreValue.sProcessName.contains(MAR_SERVICE_NAME)
                || CoreValue.sProcessName.contains(DOWNLOAD_CENTER_NAME)
                || isSelfProcess(CoreValue.sProcessName);
    }

    /**
     * Hook for extra owned processes; the default owns none.
     */
    protected boolean isSelfProcess(String sProcessName) {
        return false;
    }

    /**
     * Lifecycle callbacks go in first so activity tracking starts before routing, crash handling
     * and modules. onDelayInit is posted to ServiceCenter's handler, so it runs after onModuleInit
     * returns.
     */
    protected void initInMainProcess() {
        AppLifeCycleHelper.registerActivityLifecycle(getApplication());

        initRouter();
        initCrashProxy();

        ServiceCenter.instance().init(CoreValue.isTestEnv());
        onModuleInit();
        ServiceCenter.instance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                onDelayInit();
            }
        });
    }

    protected void initInOtherProcess() {

    }

    protected void initCrashProxy() {
        CrashProxy.init(gContext);
    }

    protected void onModuleInit() {
        ModuleMgr.getInstance().registerModule("com.dalvenix.core.module.CoreModule");
    }

    protected void loadArouter() {
    }

    /**
     * loadArouter sits between the debug switches and ARouter.init, so its registrations happen
     * before init.
     */
    private void initRouter() {
        if (CoreValue.isTestEnv()) {
            ARouter.openLog();
            ARouter.openDebug();
        }
        loadArouter();

        ARouter.init(getApplication());
    }

    protected void onDelayInit() {
        ModuleMgr.getInstance().delayInit();
    }

    @Override
    public void onTerminate() {
        L.warn(TAG, "onTerminate");
        LogProxy.flushToDisk();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
        L.warn(TAG, "onLowMemory!");
    }

    @Override
    public void onTrimMemory(int level) {
        // Logs only at TRIM_MEMORY_RUNNING_CRITICAL and higher levels.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            L.warn(TAG, "onTrimMemory [%d]", level);
        }
    }

    @Override
    public void onBaseContextAttached(Context base) {
        // Runs from attachBaseContext, so secondary dex files load before onCreate.
        MultiDex.install(base);
    }

    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

}
