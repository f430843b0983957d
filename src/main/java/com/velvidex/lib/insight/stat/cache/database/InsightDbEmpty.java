/*
 * Implements the storage contract with no database: save and count return 0, query returns null,
 * and removal and purge do nothing.
 */
package com.velvidex.lib.insight.stat.cache.database;

import java.util.List;

/**
 * 数据库操作的空实现
 */

public class InsightDbEmpty implements IDbOperator {
    @Override
    public long save(InsightDatabaseBean entity, int type) {
        return 0;
    }

    @Override
    public int count(long createTime) {
        return 0;
    }

    @Override
    public List<InsightDatabaseBean> query(long time, int count) {
        return null;
    }

    @Override
    public void removeById(long id) {

    }

    @Override
    public void clean(long time) {

    }
}
