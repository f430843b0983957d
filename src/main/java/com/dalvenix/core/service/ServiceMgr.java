/*
 * Keeps a registry of running services keyed by class. Each service starts only after the
 * dependencies named in its IAXService annotation, and stops tear those down by the same
 * recursion. Starts and stops are serialized on the ServiceMgr class lock. Each start pass retains
 * a service and each stop releases it, so onStop runs only when its count reaches zero. Login and
 * foreground state are stored here and replayed to every newly started service on the handler
 * given to setServiceHandler, which must be set before the first start.
 */
package com.dalvenix.core.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.log.L;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务管理器
 *      提供启动服务、停止服务和得到服务实例的方法
 */
public final class ServiceMgr {

    /**
     * Limit for onStart in milliseconds; doCallLifeCycle warns at half of it, 100 ms.
     */
    private static final int MAX_SERVICE_ON_START_TIME = 200; // the maximum onstart in ms time

    /**
     * Marks in mTmpDFSServicesMap during one start: gray while a service's dependencies are still
     * being started, black once they are done; meeting a gray key again means a dependency cycle.
     */
    private static int COLOR_BLACK = 1;
    private static int COLOR_GRAY = -1;
    private Map<Class<?>, IXService> mRunningServices = new ConcurrentHashMap<>();
    /**
     * Caches implementation-class to service-key lookups from the loader, so getServiceImpl asks
     * the loader only once per class.
     */
    private Map<Class<?>, Class<?>> mServiceImplMap = new ConcurrentHashMap<>();
    private Map<Class<?>, Integer> mTmpDFSServicesMap = new ConcurrentHashMap<>();

    private boolean mIsLogin = false;
    private boolean mIsForeground = false;

    private Handler mServiceHandler;
    private ServiceLoader mServiceLoader;

    public ServiceMgr(ServiceLoader serviceLoader) {
        mServiceLoader = serviceLoader;
    }

    public void setServiceHandler(Handler serviceHandler) {
        this.mServiceHandler = serviceHandler;
    }

    /**
     * Only a real transition notifies running services, so repeated onForeground calls are
     * ignored; an exception from one service does not stop the others.
     */
    public void onForeground() {
        if (!mIsForeground) {
            mIsForeground = true;
            for (Map.Entry<Class<?>, IXService> entry : mRunningServices.entrySet()) {
                try {
                    entry.getValue().onForeground();
                } catch (Exception e) {
                    CoreUtils.crashIfDebug(e, "onLogin Exception");
                }
            }
        }
    }

    public void onBackground() {
        if (mIsForeground) {
            mIsForeground = false;
            for (Map.Entry<Class<?>, IXService> entry : mRunningServices.entrySet()) {
                try {
                    entry.getValue().onBackground();
                } catch (Exception e) {
                    CoreUtils.crashIfDebug(e, "onLogin Exception");
                }
            }
        }
    }

    public void onLogin() {
        mIsLogin = true;
        for (Map.Entry<Class<?>, IXService> entry : mRunningServices.entrySet()) {
            try {
                entry.getValue().onLogin();
            } catch (Exception e) {
                CoreUtils.crashIfDebug(e, "onLogin Exception");
            }
        }
    }

    public void onLogout() {
        mIsLogin = false;
        for (Map.Entry<Class<?>, IXService> entry : mRunningServices.entrySet()) {
            try {
                entry.getValue().onLogout();
            } catch (Exception e) {
                CoreUtils.crashIfDebug(e, "onLogout Exception");
            }
        }
    }

    public IXService getService(Class<?> key) {
        // Unlocked fast path for an already started service; otherwise the lock is taken and the
        // registry checked again, so a service registered by another thread in the meantime is
        // reused instead of loaded again.
        IXService service = rawGetService(key);
        if (service != null && service.isStarted()) {
            return service;
        }

        boolean isSuccess = false;
        synchronized (ServiceMgr.class) {
            service = rawGetService(key);
            if (service == null) {
                service = mServiceLoader.loadService(key);
            }

            // startService retains the service and the release right after undoes that, so a fetch
            // does not add to the service's own count; null is returned when loading or starting
            // failed.
            startService(service);
            if (service != null) {
                service.release();
                isSuccess = service.isStarted();
            }
        }
        if (isSuccess) {
            return service;
        } else {
            L.warn(this, "service (%s) hadn't started", key);
            return null;
        }
    }

    public <T extends AbsXService> T getServiceImpl(Class<T> implsClazz) {
        Class<?> service = mServiceImplMap.get(implsClazz);
        if (service == null) {
            service = mServiceLoader.getServiceKey(implsClazz);
            if (service == null) {
                CoreUtils.crashIfDebug("service not exist:%s", implsClazz.getName());
                return null;
            }
            mServiceImplMap.put(implsClazz, service);
        }

        return (T) getService(service);
    }

    public boolean startService(Class<?> key, Bundle arguments) {
        synchronized (ServiceMgr.class) {
            IXService scb = rawGetAndLoadService(key);
            if (scb == null) {
                L.warn(this, "start service (%s) fail:service is null", key);
                return false;
            }

            if (arguments != null) {
                scb.setArguments(arguments);
            }
            return startService(scb);
        }
    }

    private boolean startService(IXService service) {
        synchronized (ServiceMgr.class) {
            if (service == null) {
                L.warn(this, "start service (%s) fail:service is null", service);
                return false;
            }

            if (service.isStarted()) {
                service.retain();
                return true;
            }

            // The marks are cleared before and after each top-level start, so marks left by an
            // earlier or failed start cannot look like a cycle.
            mTmpDFSServicesMap.clear();
            boolean ret = realStartService(service);
            mTmpDFSServicesMap.clear();
            return ret;
        }
    }

    public boolean stopService(Class<?> key) {
        synchronized (ServiceMgr.class) {
            IXService service = rawGetService(key);
            if (service == null) {
                L.warn(this, "stop service (%s) fail:service is null", key);
                return false;
            } else {
                realStopService(service);
            }
            return true;
        }
    }

    private IXService rawGetAndLoadService(Class<?> key) {
        IXService service = rawGetService(key);
        if (service == null) {
            service = mServiceLoader.loadService(key);
        }

        return service;
    }

    private IXService rawGetService(Class<?> key) {
        return mRunningServices.get(key);
    }

    private boolean realStartService(IXService cb) {
        // with closed-loop validation
        Integer mark = mTmpDFSServicesMap.get(cb.getKey());
        if (mark != null && mark == COLOR_GRAY) {
            CoreUtils.crashIfDebug("startService %s fail:Cycle exists", cb);
            return false;
        }
        mTmpDFSServicesMap.put(cb.getKey(), COLOR_GRAY);

        IXService[] dependArr = new IXService[0];
        Class<?>[] depends = getDependServices(cb);
        if (depends != null && depends.length > 0) {
            dependArr = new IXService[depends.length];
            for (int i = 0; i < depends.length; ++i) {
                // Dependencies are loaded and started depth first, before this service's onStart,
                // which receives them in annotation order.
                IXService dependCB = rawGetAndLoadService(depends[i]);

                if (dependCB == null) {
                    CoreUtils.crashIfDebug("startService %s fail:dependService(%s)==null ", cb, depends[i]);
                    return false;
                }
                if (dependCB == cb) {
                    CoreUtils.crashIfDebug("startService %s fail:dependService(%s)==service", cb, depends[i]);
                    return false;
                }
                dependArr[i] = dependCB;
                // A dependency that is already started is not skipped: the recursion retains it
                // again. With A depending on B and C, and both depending on D, starting A retains
                // D twice, once per path.
                if (!realStartService(dependCB)) {
                    return false;
                }
            }
        }

        mTmpDFSServicesMap.put(cb.getKey(), COLOR_BLACK);

        // start the service if it hasn't started yet
        if (!cb.isStarted()) {
            try {
                long costTime = SystemClock.elapsedRealtime();

                if (dependArr.length > 0) {
                    cb.onStart(dependArr);
                } else {
                    cb.onStart();
                }
                costTime = SystemClock.elapsedRealtime() - costTime;
                if (costTime > MAX_SERVICE_ON_START_TIME) {
                    L.warn(this, "service %s onStart() takes long time( %d ms)", cb, costTime);
                }
                // 调用生命周期
                callLifeCycle(cb);
            } catch (Exception e) {
                CoreUtils.crashIfDebug(e, "[ServiceMgr]start service %s catch exception:%s", cb, e.getMessage());
            }
            // setStarted(true) and registration happen even when onStart or callLifeCycle threw,
            // because the exception is only reported through crashIfDebug.
            cb.setStarted(true);
        }
        // Every pass retains, including for already started services, and realStopService releases
        // once per pass in the same dependency order to balance it.
        cb.retain();
        mRunningServices.put(cb.getKey(), cb);

        return true;
    }

    private void callLifeCycle(final IXService service) {
        // The replay is posted to mServiceHandler, so it runs later on that handler's thread
        // rather than inside onStart's call chain; a null handler makes this throw, which
        // realStartService catches.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                doCallLifeCycle(service);
            }
        });
    }

    private void doCallLifeCycle(IXService service) {
        long costTime = SystemClock.elapsedRealtime();
        // Exactly one of onForeground or onBackground is sent, then onLogin only if logged in;
        // onLogout is never replayed.
        if (mIsForeground) {
            service.onForeground();
        } else {
            service.onBackground();
        }
        if (mIsLogin) {
            service.onLogin();
        }
        costTime = SystemClock.elapsedRealtime() - costTime;
        if (costTime > MAX_SERVICE_ON_START_TIME / 2) {
            L.warn(this, "doCallLifeCycle:%s cost:%d ms", service, costTime);
        } else {
            L.debug(this, "doCallLifeCycle:%s cost:%d ms", service, costTime);
        }
    }

    private void realStopService(IXService service) {

        // Dependencies still registered are stopped recursively first, each releasing once,
        // mirroring the retain made for them during start.
        Class<?>[] depends = getDependServices(service);
        if (depends != null && depends.length > 0) {
            for (int j = 0; j < depends.length; ++j) {
                IXService dependCB = mRunningServices.get(depends[j]);
                if (dependCB != null) {
                    realStopService(dependCB);
                }
            }
        }

        service.release();
        recycleService(service);
    }

    /**
     * Returns null when the class has no IAXService annotation, which callers treat as having no
     * dependencies.
     */
    private Class<?>[] getDependServices(IXService service) {
        Class<?> clazz = service.getClass();
        IAXService an = clazz.getAnnotation(IAXService.class);
        if (an == null) {
            return null;
        } else {
            return an.depend();
        }
    }

    private void recycleService(IXService service) {
        // onStop, resetting the started flag and removal from the registry happen only when
        // getDependCount() is zero or less; otherwise the service stays running for its other
        // holders.
        if (service.getDependCount() <= 0) {
            service.onStop();
            service.setStarted(false);
            mRunningServices.remove(service.getKey());
        }
    }
}
