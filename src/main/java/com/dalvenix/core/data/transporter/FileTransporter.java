/*
 * Stores and fetches results through the HttpClient cache under each params' cache key. Writes
 * first fill in missing expiry times from the params, then store either directly or through the
 * asynchronous disc cache.
 */
package com.dalvenix.core.data.transporter;

import com.android.volley.Cache;
import com.dalvenix.core.data.exception.DataException;
import com.dalvenix.core.data.transporter.param.FileParams;
import com.dalvenix.core.data.transporter.param.FileResult;
import com.dalvenix.core.http.HttpClient;

public class FileTransporter extends Transporter<FileParams, FileResult> {

    @Override
    public FileResult read(FileParams params) throws DataException {
        return new FileResult(HttpClient.getCache(params.getCacheKey()));
    }

    @Override
    public void read(FileParams params, TransportRequestListener<FileResult> listener) {
        // Runs on the caller's thread; only DataException reaches onError, and other exceptions
        // propagate.
        try {
            FileResult result = read(params);
            listener.onResponse(result);
        } catch (DataException e) {
            listener.onError(e);
        }
    }

    @Override
    public void write(FileParams params, FileResult result) {
        Cache.Entry entry = parseEntry(params, result);
        HttpClient.setCache(params.getCacheKey(), entry);
    }

    @Override
    public void write(FileParams params, FileResult result, UpdateListener listener) {
        Cache.Entry entry = parseEntry(params, result);
        HttpClient.setDiscCacheAsync(params.getCacheKey(), entry);
        // Called as soon as setDiscCacheAsync returns.
        listener.onUpdateSucceed();
    }

    /**
     * Modifies the entry held in result in place; a ttl or softTtl of 0 counts as unset and is
     * replaced, while any other value is kept.
     */
    private Cache.Entry parseEntry(FileParams params, FileResult result) {
        Cache.Entry entry = result.mRsp;

        if (entry == null) {
            return null;
        }

        long now = System.currentTimeMillis();

        if (entry.softTtl == 0) {
            long softEpireTime = now + params.getCacheRefreshTimeMillis();
            // If the sum overflows, for example when a refresh time of Long.MAX_VALUE is added to
            // the current time, it wraps negative and is clamped to Long.MAX_VALUE.
            softEpireTime = softEpireTime < 0 ? Long.MAX_VALUE : softEpireTime;
            entry.softTtl = softEpireTime;
        }

        if (entry.ttl == 0) {
            long ttl = now + params.getCacheExpireTimeMillis();
            ttl = ttl >= 0 ? ttl : Long.MAX_VALUE;
            entry.ttl = ttl;
        }
        return entry;
    }

    @Override
    public boolean cancel(FileParams param) {
        return false;
    }
}
