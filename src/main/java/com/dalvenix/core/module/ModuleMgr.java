/*
 * Keeps one instance per module class name, creating it by reflection and running its init at
 * once, then runs each module's delayInit at most once across repeated calls. Both maps are
 * guarded by the instance lock.
 */
package com.dalvenix.core.module;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.log.L;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads modules by class name, each once, and runs their delayed init once.
 */
public final class ModuleMgr {
    private static final String TAG = "ModuleMgr";
    private static final ModuleMgr sInstance = new ModuleMgr();

    private final Map<String, IModule> mModules = new LinkedHashMap<>();
    /** Whether each module's delayed init has run, by class name. */
    private final Map<String, Boolean> mDelayInited = new LinkedHashMap<>();

    public static ModuleMgr getInstance() {
        return sInstance;
    }

    public synchronized void registerModule(String className) {
        if (mModules.containsKey(className)) {
            return;
        }
        try {
            // Needs a no-argument constructor and a class implementing IModule; any failure,
            // including one thrown by init, goes to crashIfDebug, and since the maps are filled
            // before init, such a module stays registered.
            IModule module = (IModule) Class.forName(className).getDeclaredConstructor().newInstance();
            mModules.put(className, module);
            mDelayInited.put(className, false);
            module.init();
            L.info(TAG, "registered %s", className);
        } catch (Exception e) {
            CoreUtils.crashIfDebug(e, "cannot load module %s", className);
        }
    }

    public synchronized void delayInit() {
        for (Map.Entry<String, IModule> entry : mModules.entrySet()) {
            // A module registered after a delayInit call runs its delayed init on the next call.
            if (!mDelayInited.get(entry.getKey())) {
                mDelayInited.put(entry.getKey(), true);
                entry.getValue().delayInit();
            }
        }
    }
}
