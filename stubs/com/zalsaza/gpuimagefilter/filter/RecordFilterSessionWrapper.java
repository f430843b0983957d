/*
 * Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the recording's
 * filters. Each added filter gets an id and keeps the config it is given; no effect is rendered.
 */
package com.zalsaza.gpuimagefilter.filter;

import com.zalsaza.gpuimagefilter.utils.FilterIDManager;
import com.zalsaza.toolbox.log.YYLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecordFilterSessionWrapper {
    private static final String TAG = "RecordFilterSession";
    /** The filter type of an effect. */
    private static final int TYPE_EFFECT = 8;

    private final Map<Integer, Integer> mTypes = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Object>> mConfs = new HashMap<>();
    private int mNextId = 1;

    public synchronized int addFilter(int type, String sessionKey, int zOrder) {
        int id = mNextId++;
        mTypes.put(id, type);
        mConfs.put(id, new HashMap<>());
        YYLog.info(TAG, "addFilter type %d id %d", type, id);
        return id;
    }

    public synchronized void updateFilterConf(int id, Map<Integer, Object> conf) {
        Map<Integer, Object> kept = mConfs.get(id);
        if (kept != null) {
            kept.putAll(conf);
            YYLog.info(TAG, "updateFilterConf id %d %s", id, kept);
        }
    }

    public synchronized void removeFilter(int id) {
        mTypes.remove(id);
        mConfs.remove(id);
        YYLog.info(TAG, "removeFilter id %d", id);
    }

    /** The first effect filter, or NO_ID. */
    public synchronized int getEffectFilterID() {
        for (Map.Entry<Integer, Integer> entry : mTypes.entrySet()) {
            if (entry.getValue() == TYPE_EFFECT) {
                return entry.getKey();
            }
        }
        return FilterIDManager.NO_ID;
    }
}
