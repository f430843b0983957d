/*
 * Small replacement for MMKV (a native key-value store, served only as an AAR): each store id is
 * kept in a SharedPreferences file of its own ("mmkv." + id); byte arrays as Base64 text.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each store in a SharedPreferences file and writes each encode with a synchronous commit to
 * disk. The real MMKV instead writes to a memory-mapped file and is itself a SharedPreferences,
 * which this class does not implement.
 */
public class MMKV {
    private static Context sContext;
    private static final Map<String, MMKV> sStores = new HashMap<>();

    private final SharedPreferences mPrefs;

    private MMKV(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public static synchronized String initialize(Context context) {
        sContext = context.getApplicationContext();
        // Answers the files directory itself, whereas MMKV's initialize answers the mmkv folder
        // under it.
        return sContext.getFilesDir().getAbsolutePath();
    }

    public static synchronized MMKV mmkvWithID(String id) {
        if (sContext == null) {
            throw new IllegalStateException("MMKV.initialize was not called");
        }
        MMKV store = sStores.get(id);
        if (store == null) {
            store = new MMKV(sContext.getSharedPreferences("mmkv." + id, Context.MODE_PRIVATE));
            sStores.put(id, store);
        }
        return store;
    }

    /** Copies every entry of the given preferences into this store; answers how many. */
    public int importFromSharedPreferences(SharedPreferences prefs) {
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            put(editor, entry.getKey(), entry.getValue());
        }
        editor.commit();
        return all.size();
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else if (value instanceof byte[]) {
            editor.putString(key, Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        }
    }

    private boolean commit(String key, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            put(editor, key, value);
        }
        return editor.commit();
    }

    /**
     * Forwards to the backing preferences, whereas MMKV throws UnsupportedOperationException for
     * this listener.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean encode(String key, String value) {
        return commit(key, value);
    }

    public boolean encode(String key, int value) {
        return commit(key, value);
    }

    public boolean encode(String key, long value) {
        return commit(key, value);
    }

    public boolean encode(String key, boolean value) {
        return commit(key, value);
    }

    public boolean encode(String key, float value) {
        return commit(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return commit(key, value);
    }

    public boolean encode(String key, byte[] value) {
        return commit(key, value);
    }

    public String decodeString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public float decodeFloat(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        return mPrefs.getStringSet(key, defaultValue);
    }

    public byte[] decodeBytes(String key) {
        String value = mPrefs.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void clearAll() {
        mPrefs.edit().clear().commit();
    }
}
