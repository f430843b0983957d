/*
 * Keeps results in an in-process LruCache keyed by each params' cache key. A miss returns an empty
 * MemoryResult, so read never returns null. Writes fill in missing expiry times from the params
 * before storing, and the listener variants call the synchronous methods and then notify.
 */
package com.dalvenix.core.data.transporter;

import android.util.LruCache;

import com.dalvenix.core.data.exception.DataException;
import com.dalvenix.core.data.transporter.param.CacheParams;
import com.dalvenix.core.data.transporter.param.MemoryResult;

public class MemoryTransporter extends Transporter<CacheParams, MemoryResult> {

    /**
     * android.util.LruCache counts each entry as size 1 unless sizeOf is overridden, so with the
     * plain LruCache built below this value caps the number of entries.
     */
    private static final int DEFAULT_CACHE_BYTES = 1024 * 1024 * 2;

    protected LruCache<String, MemoryResult> mCache;

    public MemoryTransporter() {
        this(new LruCache<String, MemoryResult>(DEFAULT_CACHE_BYTES));
    }

    public MemoryTransporter(LruCache<String, MemoryResult> cache) {
        mCache = cache;
    }

    @Override
    public MemoryResult read(CacheParams params) throws DataException {
        MemoryResult result = mCache.get(params.getCacheKey());
        if (result == null) {
            return new MemoryResult(null);
        } else {
            return result;
        }
    }

    @Override
    public void read(CacheParams params, TransportRequestListener<MemoryResult> listener) {
        try {
            MemoryResult result = read(params);
            listener.onResponse(result);
        } catch (DataException e) {
            listener.onError(e);
        }
    }

    @Override
    public void write(CacheParams params, MemoryResult result) {
        // LruCache.put throws NullPointerException on a null key or value, and a null result stays
        // null after parseMemoryResult.
        mCache.put(params.getCacheKey(), parseMemoryResult(params, result));
    }

    @Override
    public void write(CacheParams params, MemoryResult result, UpdateListener listener) {
        write(params, result);
        listener.onUpdateSucceed();
    }

    /**
     * Fills in the same object it is given, so the cached instance is the caller's result; only
     * fields left at 0 are filled, clamped to Long.MAX_VALUE on overflow.
     */
    private MemoryResult parseMemoryResult(CacheParams params, MemoryResult result) {
        if (result == null) {
            return null;
        }

        long now = System.currentTimeMillis();

        if (result.softTtl == 0) {
            long softEpireTime = now + params.getCacheRefreshTimeMillis();
            softEpireTime = softEpireTime < 0 ? Long.MAX_VALUE : softEpireTime;
            result.softTtl = softEpireTime;
        }

        if (result.ttl == 0) {
            long ttl = now + params.getCacheExpireTimeMillis();
            ttl = ttl >= 0 ? ttl : Long.MAX_VALUE;
            result.ttl = ttl;
        }
        return result;
    }

    @Override
    public boolean cancel(CacheParams param) {
        return false;
    }
}
