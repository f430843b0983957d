/*
 * Storage contract for cached insight records: typed save, count and query by time, removal by id,
 * time purge.
 */
package com.velvidex.lib.insight.stat.cache.database;

import java.util.List;

public interface IDbOperator {

    public long save(InsightDatabaseBean entity, int type);

    int count(long createTime);

    List<InsightDatabaseBean> query(long time, int count);

    void removeById(long id);

    void clean(long time);
}
