/*
 * Base for the table managers. Each instance builds its own DBHelper, which creates the tables,
 * and a DbUtils from that helper's config. Subclasses serialize their database work on one static
 * lock.
 */
package com.zennelio.miya.sqlite.dbmanger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.DbUtils;
import com.zennelio.miya.sqlite.DBHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 本类实现了数据库管理的操作
 */
public class DBManager {
    /**
     * Static, so one lock covers every manager instance and subclass in the process.
     */
    protected static final Lock LOCK = new ReentrantLock();
    protected DbUtils dbutils;
    protected DBHelper helper;// 继承了SQLiteOpenHelper

    /**
     * 本构造函数实现了获取DBHelper和DbUtils的操作
     *
     * @param context 需要被管理的数据库所处的Context
     */
    protected DBManager(Context context) {
        helper = new DBHelper(context);
        dbutils = DbUtils.create(helper.getConfig());
    }

    /**
     * Closes the DbUtils handle and the helper's own connection.
     */
    public void close() {
        dbutils.close();
        helper.close();
    }

    public SQLiteDatabase getDatabase() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Gives callers null, not an exception, when opening fails or the database is closed.
            if (db != null && db.isOpen()) {
                return db;
            } else if (db == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

}
