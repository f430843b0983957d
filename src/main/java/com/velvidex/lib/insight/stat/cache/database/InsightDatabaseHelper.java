/*
 * Creates and migrates the SQLite file holding insight_bean rows, each with an autoincrement id,
 * content text, creation time and integer type. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is below 2.
 */
package com.velvidex.lib.insight.stat.cache.database;

import android.content.Context;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库辅助类
 */

public class InsightDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "InsightDatabaseHelper";

    private static final String DATABASE_NAME = "insight_sqlite.db";

    private static final int DATABASE_VERSION = 2;

    /**
     * @param context 应用程序上下文
     */
    public InsightDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        String createSql = "create table insight_bean("
                + "id integer primary key autoincrement,"
                + "content text,"
                + "create_time timestamp,"
                + "type integer"
                + ")";
        db.execSQL(createSql);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps one version at a time so each migration runs in order; from version 1 to 2 the
        // loop runs once, case 1 adds the type column, then oldVersion becomes 2 and the loop
        // stops.
        while (oldVersion < newVersion) {
            switch (oldVersion) {
                case 1:
                    upgradeTo2(db);
                    break;
            }
            oldVersion++;
        }
    }

    //升级数据表  增加type字段
    private void upgradeTo2(SQLiteDatabase db) {
        String sql = "Alter table insight_bean add column type INTEGER";
        db.execSQL(sql);
    }
}
