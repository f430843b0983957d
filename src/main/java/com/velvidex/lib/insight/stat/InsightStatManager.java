package com.velvidex.lib.insight.stat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalvenix.core.log.L;
import com.velvidex.lib.insight.api.InsightBean;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.stat.cache.database.IDbOperator;
import com.velvidex.lib.insight.stat.cache.database.InsightDatabaseBean;
import com.velvidex.lib.insight.stat.cache.database.InsightDatabaseManager;
import com.velvidex.lib.insight.stat.cache.database.InsightDbEmpty;
import com.velvidex.lib.insight.stat.cache.memory.InsightMemoryCacheManager;
import com.velvidex.lib.insight.stat.sender.IInsightInternalSenderCallback;
import com.velvidex.lib.insight.stat.sender.InsightSender;
import com.velvidex.lib.insight.util.NetUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The stats' core, run on the thread it is made on: each event is kept in the SQLite cache and
 * in memory, then sent in batches to the stats server while the network is there. A sent batch
 * leaves the cache; a failed one stays, for the next send. sync sends at once; stat waits for a
 * full batch or the next send. A send asked for while a batch is on its way follows that batch.
 */
public class InsightStatManager implements IStatApi {
    private static final String TAG = "InsightStatManager";
    private static final int TYPE_SYNC = 1;
    private static final int TYPE_STAT = 2;
    private static final int BATCH_SIZE = 20;
    private static final int MAX_SEND = 50;
    private static final long KEEP_MILLIS = 7 * 86400000L;
    /** Rows that earlier runs left are taken up once a process, by the first manager made. */
    private static final AtomicBoolean sLeftoversTaken = new AtomicBoolean();

    private final InsightConfig mConfig;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.myLooper());
    private final InsightMemoryCacheManager mCache = new InsightMemoryCacheManager();
    private final IDbOperator mDb;
    private final InsightSender mSender;
    private boolean mPaused;
    private boolean mSending;
    private boolean mSendAgain;

    public InsightStatManager(InsightConfig config) {
        mConfig = config;
        mContext = config.getApplication();
        mSender = new InsightSender(config);
        mDb = openDb(mContext);
        long since = System.currentTimeMillis() - KEEP_MILLIS;
        mDb.clean(since);
        if (sLeftoversTaken.compareAndSet(false, true)) {
            List<InsightDatabaseBean> rows = mDb.query(since, MAX_SEND);
            if (rows != null) {
                for (InsightDatabaseBean row : rows) {
                    try {
                        mCache.add(InsightBean.fromJson(row.getContent()));
                        mCache.addDatabaseId(row.getId());
                    } catch (Exception e) {
                        L.warn(TAG, "dropping unreadable row %s", row, e);
                        mDb.removeById(row.getId());
                    }
                }
            }
        }
    }

    private static IDbOperator openDb(Context context) {
        try {
            return new InsightDatabaseManager(context);
        } catch (RuntimeException e) {
            L.error(TAG, "no event cache on disk", e);
            return new InsightDbEmpty();
        }
    }

    @Override
    public void sync(InsightBean insightBean) {
        keep(insightBean, TYPE_SYNC);
        send();
    }

    @Override
    public void stat(InsightBean insightBean) {
        keep(insightBean, TYPE_STAT);
        if (mCache.size() >= BATCH_SIZE) {
            send();
        }
    }

    @Override
    public void pauseSend() {
        mPaused = true;
    }

    @Override
    public void resumeSend() {
        mPaused = false;
        send();
    }

    private void keep(InsightBean bean, int type) {
        InsightDatabaseBean row = new InsightDatabaseBean();
        row.setContent(bean.toJson());
        row.setCreateTime(System.currentTimeMillis());
        mCache.add(bean);
        mCache.addDatabaseId(mDb.save(row, type));
    }

    private void send() {
        if (mSending) {
            mSendAgain = true;
            return;
        }
        if (mPaused || mCache.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(mConfig.getsHost()) || !NetUtils.isNetworkAvailable(mContext)) {
            L.info(TAG, "not sending now: host '%s', %d events kept", mConfig.getsHost(), mCache.size());
            return;
        }
        mSending = true;
        final List<InsightBean> beans = mCache.subContentList(MAX_SEND);
        final List<Long> ids = mCache.subIdList(MAX_SEND);
        mSender.send(beans, new IInsightInternalSenderCallback() {
            @Override
            public void onSuccess(String key, int size) {
                mHandler.post(() -> {
                    for (long id : ids) {
                        mDb.removeById(id);
                    }
                    sent(true);
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, String key, int size) {
                mHandler.post(() -> {
                    for (int i = beans.size() - 1; i >= 0; i--) {
                        mCache.insertHeadPos(beans.get(i));
                    }
                    for (int i = ids.size() - 1; i >= 0; i--) {
                        mCache.insertHeadPos(ids.get(i));
                    }
                    sent(false);
                });
            }
        });
    }

    /** After a batch: the rest goes on after a success, and after any send asked for meanwhile. */
    private void sent(boolean succeeded) {
        mSending = false;
        boolean again = succeeded || mSendAgain;
        mSendAgain = false;
        if (again) {
            send();
        }
    }
}
