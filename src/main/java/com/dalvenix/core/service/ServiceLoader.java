package com.dalvenix.core.service;

import com.dalvenix.core.CoreUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which class implements each registered service, and the making of it.
 */
public class ServiceLoader {
    private final Map<Class<?>, Class<? extends IXService>> mImpls = new ConcurrentHashMap<>();

    public void register(Class<?> key, Class<? extends IXService> impl) {
        mImpls.put(key, impl);
    }

    /** A new instance of the service registered under key; null if none is. */
    public IXService loadService(Class<?> key) {
        Class<? extends IXService> impl = mImpls.get(key);
        if (impl == null) {
            return null;
        }
        try {
            return impl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            CoreUtils.crashIfDebug(e, "cannot create service %s", impl.getName());
            return null;
        }
    }

    /** The key that an implementation is registered under; null if it is not. */
    public Class<?> getServiceKey(Class<?> impl) {
        for (Map.Entry<Class<?>, Class<? extends IXService>> entry : mImpls.entrySet()) {
            if (entry.getValue() == impl) {
                return entry.getKey();
            }
        }
        return null;
    }
}
