/*
 * Keeps two synchronized in-memory queues: insight beans waiting to be handled and ids of rows
 * taken from the database. Items are appended at the tail or pushed to the head, and the sub
 * methods remove and return a batch from the head under the lock, so each item is returned by at
 * most one batch.
 */
package com.velvidex.lib.insight.stat.cache.memory;

import com.velvidex.lib.insight.api.InsightBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * insight 内存缓存管理类
 */

public class InsightMemoryCacheManager {

    /**
     * insight bean缓存
     */
    private List<InsightBean> mCache;

    /**
     * 用于存放从数据库取出来的id
     */
    private List<Long> mDataBaseIdList;

    public InsightMemoryCacheManager() {
        mCache = new LinkedList<>();
        mDataBaseIdList = new ArrayList<>();
    }

    public synchronized void add(InsightBean bean) {
        mCache.add(bean);
    }

    public synchronized void insertHeadPos(InsightBean bean) {
        mCache.add(0, bean);
    }

    public synchronized void addDatabaseId(long id) {
        mDataBaseIdList.add(id);
    }

    public synchronized void insertHeadPos(long id) {
        mDataBaseIdList.add(0, id);
    }
    /**
     * 添加所有日志信息
     *
     * @param beans
     */
    public synchronized void addAll(List<InsightBean> beans) {
        mCache.addAll(beans);
    }

    public synchronized void addAllId(List<Long> idList) {
        mDataBaseIdList.addAll(idList);
    }

    /**
     * @return 缓存数量
     */
    public synchronized int size() {
        return mCache.size();
    }

    /**
     * 取出最多maxCount条内容并从缓存中移除
     */
    public synchronized List<InsightBean> subContentList(int maxCount) {
        int size = mCache.size();
        if (size == 0) {
            return new ArrayList<>();
        }
        // Below maxCount everything is copied out and the list cleared; at or above it, the first
        // maxCount items are copied and then removed by clearing the subList view. For example, 5
        // items with maxCount 3 return items 0 to 2 and leave 2; a negative maxCount with items
        // present makes subList throw.
        if (size < maxCount) {
            List<InsightBean> all = new LinkedList<>(mCache);
            mCache.clear();
            return all;
        }
        List<InsightBean> head = mCache.subList(0, maxCount);
        List<InsightBean> result = new ArrayList<>(head);
        head.clear();
        return result;
    }

    /**
     * 取出最多maxCount个id并从列表中移除
     */
    public synchronized List<Long> subIdList(int maxCount) {
        // Same batching as subContentList, applied to the id list.
        int size = mDataBaseIdList.size();
        if (size == 0) {
            return new ArrayList<>();
        }
        if (size < maxCount) {
            List<Long> all = new LinkedList<>(mDataBaseIdList);
            mDataBaseIdList.clear();
            return all;
        }
        List<Long> head = mDataBaseIdList.subList(0, maxCount);
        List<Long> result = new ArrayList<>(head);
        head.clear();
        return result;
    }
}
