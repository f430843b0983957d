/*
 * Holds the single process-wide connection to the insight SQLite file and runs the raw reads,
 * inserts and deletes on insight_bean. initDb must be called with a Context before any other
 * method, because every operation first calls openDb, which needs the helper. openDb and closeDb
 * share a counter: the first open gets the writable database and later opens reuse it, while the
 * database is closed only when closes bring the counter back to zero. Time filters compare
 * create_time in milliseconds against the given time.
 */
package com.velvidex.lib.insight.stat.cache.database;

import android.content.ContentValues;
import android.content.Context;

import com.dalvenix.core.log.L;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据库操作类
 * 使用静态内部类实现单例
 */

public class InsightDbWrapper {

    private static final String TAG = "InsightDatabaseHelper";

    private static class Holder {
        /**
         * Built once, when Holder is first loaded by the first getInstance call; JVM class
         * initialisation makes that creation happen exactly once across threads.
         */
        private static final InsightDbWrapper instance = new InsightDbWrapper();
    }

    private InsightDbWrapper() {
    }

    public static InsightDbWrapper getInstance() {
        return Holder.instance;
    }

    private InsightDatabaseHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;

    /**
     * 查询时，同一时间多个线程操作数据库时使用计数器
     */
    private AtomicInteger mAtomicInteger = new AtomicInteger();

    public synchronized void initDb(Context context) {
        // Repeated calls keep the first helper, so later Context arguments have no effect.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new InsightDatabaseHelper(context);
        }
    }

    /**
     * 返回某一时间之后的日志信息，最多返回count条
     *
     * @param time 起始时间
     * @param count 最多条数
     * @return 日志列表，无数据时为null
     */
    public List<InsightDatabaseBean> getList(long time, int count) {
        SQLiteDatabase db = openDb();
        Cursor cursor = null;
        // Stays null until a row is read, so an empty result, or an exception before the first
        // row, gives null rather than an empty list.
        LinkedList<InsightDatabaseBean> value = null;
        try {
            // Matches only rows strictly newer than time. At most count rows come back, and there
            // is no ORDER BY, so their order is not fixed.
            String sql = "select id, content, create_time from insight_bean"
                    + " where create_time > ?"
                    + " limit ?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(time), String.valueOf(count)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (value == null) {
                    value = new LinkedList<>();
                }
                InsightDatabaseBean insightBean = new InsightDatabaseBean();
                // Column indexes follow the select list: 0 id, 1 content, 2 create_time; type is
                // not read back.
                insightBean.setId(cursor.getInt(0));
                insightBean.setContent(cursor.getString(1));
                insightBean.setCreateTime(cursor.getLong(2));
                value.add(insightBean);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            L.warn(TAG, "getList error!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }


    /**
     * 删除时间在指定时间之前的日志
     *
     * @param time 删除时间：毫秒
     */
    public void delete(long time) {
        SQLiteDatabase db = openDb();
        // Removes only rows strictly older than time; a row whose create_time equals time is kept
        // here and is also excluded by count(time) and getList(time).
        db.delete("insight_bean", "create_time<?", new String[]{String.valueOf(time)});
    }

    /**
     * 插入数据
     *
     * @param entity 数据
     * @param type   类型
     * @return 返回行id，-1表示插入失败
     */
    public long insert(InsightDatabaseBean entity, int type) {
        SQLiteDatabase db = openDb();
        ContentValues values = new ContentValues();
        values.put("content", entity.getContent());
        values.put("create_time", entity.getCreateTime());
        values.put("type", type);
        return db.insert("insight_bean", null, values);
    }

    /**
     * 删除数据库数据
     *
     * @param insightBean
     * @return 删除行数
     */
    public int delete(InsightDatabaseBean insightBean) {
        SQLiteDatabase db = openDb();
        //删除条件
        String whereClause = "id=?";
        //删除条件参数
        String[] whereArgs = {String.valueOf(insightBean.getId())};
        return db.delete("insight_bean", whereClause, whereArgs);
    }

    /**
     * 删除数据库数据
     *
     * @param id
     * @return 删除行数
     */
    public int deleteById(long id) {
        SQLiteDatabase db = openDb();
        //删除条件
        String whereClause = "id=?";
        //删除条件参数
        String[] whereArgs = {String.valueOf(id)};
        return db.delete("insight_bean", whereClause, whereArgs);
    }

    /**
     * 查询指定时间之后的日志数量
     *
     * @return 日志数量
     */
    public int count(long time) {
        SQLiteDatabase db = openDb();
        Cursor cursor = null;
        // Stays 0 if the query throws, so a failure reads the same as an empty table.
        int result = 0;
        try {
            String sql = "select count(1) from insight_bean where create_time > ?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(time)});
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Exception e) {
            L.warn(TAG, "count error!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean isExist() {
        SQLiteDatabase db = openDb();
        boolean result = false;
        try {
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='insight_bean' ";
            Cursor cursor = db.rawQuery(sql, null);
            // Counts sqlite_master entries of type table named insight_bean; any count above 0
            // means the table exists, and a query error leaves false.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            L.error(TAG, "isExist error");
        }

        return result;
    }


    /**
     * 打开数据库，使用计数器避免关闭操作
     */
    public synchronized SQLiteDatabase openDb() {
        // Only the call that moves the counter from 0 to 1 opens the database; for example, three
        // opens with no close give 1, 2, 3 and share one connection.
        if (mAtomicInteger.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * 关闭数据库连接
     */
    public synchronized void closeDb() {
        // Closes only once every open has been matched by a close; with the counter at 2, one
        // close leaves it at 1 and the connection open.
        if (mAtomicInteger.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

}
