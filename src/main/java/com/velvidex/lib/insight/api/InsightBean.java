/*
 * Holds an event name and its own copy of the parameters, and converts itself to and from a JSON
 * object of the form {"key": ..., "map": {...}} for storage.
 */
package com.velvidex.lib.insight.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event: its key and parameters; kept in the cache as JSON.
 */
public class InsightBean {
    private final String mKey;
    private final Map<String, Object> mMap;

    private InsightBean(String key, Map<String, Object> map) {
        mKey = key;
        mMap = map;
    }

    public static InsightBean buildBean(String key, Map<String, Object> map) {
        // A null map gives an empty one. Otherwise the copy keeps the caller's later changes out
        // of the bean and preserves insertion order.
        return new InsightBean(key, map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map));
    }

    public String getKey() {
        return mKey;
    }

    public Map<String, Object> getMap() {
        return mMap;
    }

    public String toJson() {
        try {
            return new JSONObject().put("key", mKey).put("map", new JSONObject(mMap)).toString();
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so callers of toJson need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static InsightBean fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONObject params = object.getJSONObject("map");
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values come back as JSONObject.get returns them, so a nested map returns as a
            // JSONObject, not a Map; a missing "key" or "map" throws JSONException.
            map.put(key, params.get(key));
        }
        return new InsightBean(object.getString("key"), map);
    }
}
