/*
 * Serves and stores responses through a two-level cache. Reads try the in-memory transporter first
 * and fall back to the file transporter, copying file hits into memory. Writes go to memory and
 * then, after encoding, to file. Each listener callback passes the transporter that produced the
 * result, so callers can tell where data came from. Both transporters are keyed by the entity's
 * CacheParams, and cancel clears pending work on both.
 */
package com.dalvenix.core.data.strategy;

import com.android.volley.Cache;
import com.dalvenix.core.data.DataEntity;
import com.dalvenix.core.data.DataListener;
import com.dalvenix.core.data.exception.CacheNotFoundError;
import com.dalvenix.core.data.exception.DataException;
import com.dalvenix.core.data.exception.ParseException;
import com.dalvenix.core.data.transporter.FileTransporter;
import com.dalvenix.core.data.transporter.MemoryTransporter;
import com.dalvenix.core.data.transporter.TransportRequestListener;
import com.dalvenix.core.data.transporter.UpdateListener;
import com.dalvenix.core.data.transporter.param.CacheParams;
import com.dalvenix.core.data.transporter.param.CacheResult;
import com.dalvenix.core.data.transporter.param.FileResult;
import com.dalvenix.core.data.transporter.param.MemoryResult;

/**
 * 先读内存缓存, 再读文件缓存的策略
 */
public class CacheStrategy<Rsp> extends Strategy<CacheParams, CacheResult, Rsp> {
    private MemoryTransporter mMemoryTransporter = new MemoryTransporter();
    private FileTransporter mFileTransporter = new FileTransporter();

    @Override
    public Rsp read(final DataEntity<? extends CacheParams, CacheResult, Rsp> entity) throws DataException {
        // The same two levels as the listener read below, answered on the caller's thread.
        final CacheParams params = entity.getRequestParams();
        Rsp rsp = (Rsp) mMemoryTransporter.read(params).mRsp;
        if (rsp != null) {
            return rsp;
        }
        Cache.Entry entry = mFileTransporter.read(params).mRsp;
        if (entry == null) {
            throw new CacheNotFoundError();
        }
        Rsp data = entity.decodeResponse(new CacheResult(entry));
        entity.validateResponse(data);
        mMemoryTransporter.write(params, new MemoryResult(data));
        return data;
    }

    @Override
    public void read(final DataEntity<? extends CacheParams, CacheResult, Rsp> entity,
                     final DataListener<Rsp> listener) {
        final CacheParams params = entity.getRequestParams();

        // A non-null mRsp is a memory hit and ends the read without touching the file cache; a
        // null one falls through to the file read below.
        MemoryResult mem = mMemoryTransporter.read(params);
        try {
            Rsp rsp = (Rsp) mem.mRsp;
            if (mem.mRsp != null) {
                listener.onResponse(rsp, mMemoryTransporter);
                return;
            }
        } catch (ClassCastException e) {
            // 类型转换错误, 清空内存中错误的缓存信息并回调错误
            mMemoryTransporter.write(params, new MemoryResult(null));

            DataException ex = new ParseException(e);
            listener.onError(ex, mMemoryTransporter);
            return;
        }

        mFileTransporter.read(params, new TransportRequestListener<FileResult>() {
            @Override
            public void onResponse(FileResult result) throws DataException {
                Cache.Entry entry = result.mRsp;

                // A null entry means the file cache holds nothing for these params, and it is
                // reported as CacheNotFoundError rather than as a parse failure.
                if (entry == null) {
                    DataException ex = new CacheNotFoundError();
                    listener.onError(ex, mFileTransporter);
                } else {
                    // 获得的结果是可解析的, 将数据保存至内存中
                    Rsp data = entity.decodeResponse(new CacheResult(entry));
                    // decodeResponse and validateResponse may throw DataException out of
                    // onResponse, and then neither the memory write nor the listener's onResponse
                    // happens.
                    entity.validateResponse(data);

                    // Storing the decoded object in memory means the next read for the same params
                    // returns from the memory branch above.
                    mMemoryTransporter.write(params, new MemoryResult(data));
                    listener.onResponse(data, mFileTransporter);
                }
            }

            @Override
            public void onError(DataException e) {
                // 读取文件失败, 清空文件缓存
                mFileTransporter.write(params, new FileResult(null));
                listener.onError(e, mFileTransporter);
            }

            @Override
            public void onCancelled() {
                listener.onRequestCancelled();
            }
        });
    }

    @Override
    public void write(final DataEntity<? extends CacheParams, CacheResult, Rsp> entity, Rsp data) {
        CacheParams params = entity.getRequestParams();
        mMemoryTransporter.write(params, new MemoryResult(data));

        try {
            // Memory is already updated before encoding, so if encodeResponse throws
            // ParseException the memory copy holds the new data while the file copy keeps its old
            // value.
            Cache.Entry entry = entity.encodeResponse(data).mRsp;
            mFileTransporter.write(params, new FileResult(entry));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void write(DataEntity<? extends CacheParams, CacheResult, Rsp> entity,
                      Rsp data, UpdateListener listener) {
        CacheParams params = entity.getRequestParams();
        // Same order as the two-argument write, with listener handed to both transporter writes.
        mMemoryTransporter.write(params, new MemoryResult(data), listener);

        try {
            Cache.Entry entry = entity.encodeResponse(data).mRsp;
            mFileTransporter.write(params, new FileResult(entry), listener);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel(DataEntity<? extends CacheParams, CacheResult, Rsp> entity) {
        CacheParams params = entity.getRequestParams();
        mMemoryTransporter.cancel(params);
        mFileTransporter.cancel(params);
    }
}
