/*
 * Implements the storage contract on top of the shared InsightDbWrapper singleton while keeping a
 * row count in memory, so most count calls need no query. The constructor sets up the helper and
 * loads the number of rows from the last seven days. save and the two removals then adjust that
 * cached count by one whenever the database reports a change.
 */
package com.velvidex.lib.insight.stat.cache.database;

import android.content.Context;

import com.dalvenix.core.log.L;

import java.util.List;

public class InsightDatabaseManager implements IDbOperator {

        private static final String TAG = "InsightDatabaseManager";

        /**
         * Marks mCount as not yet loaded; only in that state does count query the database.
         */
        private static final int DEFAULT_COUNT = -1;

        private int mCount = DEFAULT_COUNT;

        public InsightDatabaseManager(Context context) {
            InsightDbWrapper.getInstance().initDb(context);
            // initDb must run before count, which opens the database; 7 * 86400000L is seven days
            // in milliseconds, 604800000.
            count(System.currentTimeMillis() - 7 * 86400000L);
        }

        @Override
        public long save(InsightDatabaseBean entity, int type) {
            L.debug(this, "save:%s", entity.toString());
            long result = InsightDbWrapper.getInstance().insert(entity, type);
            // insert returns the new row id, or -1 on failure, so only a real insert raises the
            // count.
            if (result > 0) {
                mCount++;
                L.debug(TAG, "save--count++ mCount:%d", mCount);
            }
            return result;
        }

        @Override
        public int count(long createTime) {
            L.debug(this, "count--getCount  mCount:%d", mCount);
            // After the first load the createTime argument is ignored, and the cached count,
            // adjusted by later saves and removals, is returned.
            if (isDefaultCount()) {
                mCount = InsightDbWrapper.getInstance().count(createTime);
                L.debug(TAG, "count--getCount  mCount:%d", mCount);
            }
            return mCount;
        }

        @Override
        public List<InsightDatabaseBean> query(long time, int count) {
            return InsightDbWrapper.getInstance().getList(time, count);
        }

        public void remove(InsightDatabaseBean insightBean) {
            L.debug(TAG, "remove:%s", insightBean.toString());
            if (InsightDbWrapper.getInstance().isExist()) {
                if (InsightDbWrapper.getInstance().delete(insightBean) > 0) {
                    L.debug(this, "remove--resetCount  mCount:%d", mCount);
                    mCount--;
                }
            } else {
                L.warn(TAG, "table not exist");
            }
        }

        @Override
        public void removeById(long id) {
            L.debug(TAG, "remove:" + id);
            if (InsightDbWrapper.getInstance().isExist()) {
                if (InsightDbWrapper.getInstance().deleteById(id) > 0) {
                    L.debug(this, "remove--resetCount  mCount:%d", mCount);
                    mCount--;
                }
            } else {
                L.warn(TAG, "table not exist");
            }
        }

        @Override
        public void clean(long time) {
            if (InsightDbWrapper.getInstance().isExist()) {
                InsightDbWrapper.getInstance().delete(time);
            } else {
                L.warn(TAG, "table not exist");
            }
        }

        private boolean isDefaultCount() {
            return mCount == DEFAULT_COUNT;
        }
    }
