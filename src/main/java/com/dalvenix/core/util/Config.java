/*
 * Key-value storage with a SharedPreferences-style API, backed by MMKV, with one cached instance
 * per store name. The first time a name is opened, the constructor copies entries from the
 * SharedPreferences file of that name into MMKV and clears the file. It then records a flag in a
 * reserved MMKV store so the copy runs once. getInstance(context) derives the name from the
 * process name; getInstance(context, name) appends the same suffix to a caller-chosen name.
 * Getters and setters pass straight to MMKV under the instance lock, and each Sync or Async method
 * makes the same call as its plain counterpart.
 */
package com.dalvenix.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 以SharedPreference的方式操作，基于MMKV实现。
 * <p>
 * 只用于设备内的使用，或者不公用的数据使用该方式
 */
public class Config {

    /**
     * Reserved MMKV ID holding only the per-store import flags.
     */
    private static final String CONFIG_MMKV = "__config.configuration";
    private static final String CONFIG_SUFFIX = ".configuration";
    /**
     * For store "app.configuration" this yields the flag key "config.import.app.configuration".
     */
    private static final String CONFIG_KEY_HAS_IMPORT = "config.import.%s";

    /**
     * Computed lazily on the first getInstance(context) call, then reused for the whole process.
     */
    private static volatile String NAME = null;
    private static volatile boolean mIsInitialize = false;
    /**
     * A plain HashMap; it is reached only through getConfig, which is only called from the two
     * static synchronized getInstance methods.
     */
    private static final Map<String, Config> mConfigMaps = new HashMap<>();

    private MMKV mMMKV;

    /**
     * 使用进程名作为标识
     *
     * @param context
     * @return
     */

    public static synchronized Config getInstance(Context context) {
        // MMKV must be initialized before the constructor calls mmkvWithID.
        if (!mIsInitialize) {
            MMKV.initialize(context);
            mIsInitialize = true;
        }
        // Process "app" gives NAME "app.configuration", the MMKV ID and the imported
        // SharedPreferences file.
        if (TextUtils.isEmpty(NAME)) {
            NAME = Utils.getProcessName() + CONFIG_SUFFIX;
        }
        return getConfig(context, NAME);
    }

    private static Config getConfig(Context context, String name) {
        Config config = null;

        if (mConfigMaps.containsKey(name)) {
            config = mConfigMaps.get(name);
        }

        if (config == null) {
            config = new Config(context, name);
            mConfigMaps.put(name, config);
        }
        return config;
    }

    public static synchronized Config getInstance(Context context, String name) {
        // A null name becomes "", which gives the MMKV ID ".configuration".
        if (name == null) {
            name = "";
        }
        // The check compares the name before the suffix is added.
        if (name.equals(CONFIG_MMKV)) {
            throw new IllegalArgumentException("Name conflict:" + CONFIG_MMKV);
        }
        if (!mIsInitialize) {
            MMKV.initialize(context);
            mIsInitialize = true;
        }
        return getConfig(context, name + CONFIG_SUFFIX);
    }

    private Config(Context context, String name) {
        mMMKV = MMKV.mmkvWithID(name);

        MMKV mmkv = MMKV.mmkvWithID(CONFIG_MMKV);
        String key = String.format(CONFIG_KEY_HAS_IMPORT, name);
        // An absent flag reads as false, so the import runs the first time a name is opened.
        if (!mmkv.decodeBool(key)) {
            SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The flag is written last, so a run interrupted before it imports again next time.
            mMMKV.importFromSharedPreferences(sp);
            sp.edit().clear().apply();
            mmkv.encode(key, true);
        }
    }

    /**
     * 用于绑定SharedPreference.OnSharedPreferenceChangeListener
     *
     * @param listener
     */
    public void setOnChangeListenner(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A null listener is ignored rather than registered.
        if (listener != null) {
            mMMKV.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public synchronized boolean setString(String key, String value) {
        return mMMKV.encode(key, value);
    }

    /**
     * Makes the same encode call as setString.
     */
    public synchronized boolean setStringSync(String key, String value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setInt(String key, int value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setIntSync(String key, int value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setLong(String key, long value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setLongSync(String key, long value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setBoolean(String key, boolean value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setBooleanSync(String key, boolean value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setFloat(String key, float value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setFloatSync(String key, float value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setStringSet(String key, Set<String> value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setStringSetSync(String key, Set<String> value) {
        return mMMKV.encode(key, value);
    }

    public synchronized boolean setBytes(String key, byte[] value) {
        return mMMKV.encode(key, value);
    }

    public synchronized String getString(String key, String defValue) {
        return mMMKV.decodeString(key, defValue);
    }

    public synchronized int getInt(String key, int defValue) {
        return mMMKV.decodeInt(key, defValue);
    }

    public synchronized long getLong(String key, long defValue) {
        return mMMKV.decodeLong(key, defValue);
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        return mMMKV.decodeBool(key, defValue);
    }

    public synchronized float getFloat(String key, float defValue) {
        return mMMKV.decodeFloat(key, defValue);
    }

    public synchronized Set<String> getStringSet(String key, Set<String> defValue) {
        return mMMKV.decodeStringSet(key, defValue);
    }

    /**
     * Takes no default; a missing key yields whatever decodeBytes returns.
     */
    public synchronized byte[] getBytes(String key) {
        return mMMKV.decodeBytes(key);
    }

    public synchronized void clearAllSync() {
        mMMKV.clearAll();
    }

    /**
     * Makes the same clearAll call as clearAllSync.
     */
    public synchronized void clearAllAsync() {
        mMMKV.clearAll();
    }
}
