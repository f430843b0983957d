/*
 * Supplies Matrix with dynamic settings: of all the lookups only the integer one answers for a
 * key, the evil method threshold, and every other key or type gets back the caller's default.
 */
package com.qualara.lib.apm.config;

import com.tencent.mrs.plugin.IDynamicConfig;

public class DynamicConfig implements IDynamicConfig {

    private static final String TAG = "Matrix.DynamicConfig";

    private int mEvilMethodThreshold = 400;

    public void setEvilMethodThreshold(int evilMethodThreshold) {
        mEvilMethodThreshold = evilMethodThreshold;
    }

    /**
     * Always true; nothing here turns FPS or trace off.
     */
    public boolean isFPSEnable() {
        return true;
    }

    public boolean isTraceEnable() {
        return true;
    }

    @Override
    public int get(String key, int defInt) {
        // Matches on the enum constant's name, so the key must equal it exactly; the value is 400
        // until setEvilMethodThreshold or the builder's evilMethodThreshold changes it.
        if (ExptEnum.clicfg_matrix_trace_evil_method_threshold.name().equals(key)) {
            return mEvilMethodThreshold;
        }
        return defInt;
    }

    @Override
    public float get(String key, float defFloat) {
        return defFloat;
    }

    @Override
    public long get(String key, long defLong) {
        return defLong;
    }

    @Override
    public String get(String key, String defStr) {
        return defStr;
    }

    @Override
    public boolean get(String key, boolean defBool) {
        return defBool;
    }
}
