/*
 * Sets up the local SQLite database: three tables (msg, userinfo, friendsinfo) at creation, and,
 * on upgrade, extra msg columns plus a chat_user_info table. The class is both the Android open
 * helper and the xUtils DbUtils upgrade listener. getConfig gives DbUtils the same name and
 * version and registers this object, so either library's upgrade callback runs the same steps. The
 * constructor opens a writable database and then calls onCreate itself, so the tables are checked
 * even when the file already existed.
 */
package com.zennelio.miya.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.DbUtils;

public class DBHelper extends SQLiteOpenHelper implements
        DbUtils.DbUpgradeListener {
    /**
     * Shared by the open helper and the DaoConfig; raising it makes both report an upgrade from
     * the stored version.
     */
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "miya.db";
    public Context context;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // getWritableDatabase may already have run onCreate or onUpgrade; calling onCreate again
        // here is harmless only because every CREATE uses IF NOT EXISTS.
        this.onCreate(this.getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS msg (id INTEGER PRIMARY KEY AUTOINCREMENT,action text,fromid text,text text,msgid text,toid text,type text,userid text,time text,lv text,sid text,gid text,sendflag text, nickName text, userPic text, remark text)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS userinfo (id INTEGER PRIMARY KEY AUTOINCREMENT,miyaid text,nickname text,password text,phone text,pic text,gestationdate text,usertype text,address text,registrationtime text,clienttype text,area text,signature text,birthday text,constellation text,sex text,expected text,photos text,pinyinname text,status text,age text)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS friendsinfo (id INTEGER PRIMARY KEY AUTOINCREMENT,miyaid text,usermiyaid text,nickname text,phone text,pic text,flag text,msgtype text,msgtext text,msgtime text,count text,groupid text,action text,sendfalg text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate already defines these msg columns, and SQLite rejects adding an existing
        // column, so each step runs only when the column is missing.
        if (newVersion > oldVersion) {
            String sql = "alter table msg add nickName text";
            if (!hasMsgColumn(db, "nickName")) {
                db.execSQL(sql);
            }
            sql = "alter table msg add userPic text";
            if (!hasMsgColumn(db, "userPic")) {
                db.execSQL(sql);
            }
            sql = "alter table msg add remark text";
            if (!hasMsgColumn(db, "remark")) {
                db.execSQL(sql);
            }
            // onCreate does not define this table, so it appears only after an upgrade path has
            // run.
            sql ="CREATE TABLE IF NOT EXISTS chat_user_info (id INTEGER PRIMARY KEY AUTOINCREMENT,miyaid text, nickName text, userPic text, remark text, type INTEGER)";
            db.execSQL(sql);
        }
    }

    private static boolean hasMsgColumn(SQLiteDatabase db, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(msg)", null);
        try {
            while (cursor.moveToNext()) {
                // Compared ignoring case, since SQLite column names are case-insensitive.
                if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    return true;
                }
            }
            return false;
        } finally {
            // Runs on the early return too, so the cursor is always released.
            cursor.close();
        }
    }

    /**
     * 获取要创建的数据库的DB参数配置
     */
    public DbUtils.DaoConfig getConfig() {
        // Registering this object as the upgrade listener sends xUtils version changes into
        // onUpgrade below.
        DbUtils.DaoConfig daoConfig = new DbUtils.DaoConfig(context);
        daoConfig.setDbName(DB_NAME);
        daoConfig.setDbVersion(DB_VERSION);
        daoConfig.setDbUpgradeListener(this);
        return daoConfig;

    }

    @Override
    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
        // Passes the underlying SQLiteDatabase, so both upgrade entry points share one set of
        // steps.
        onUpgrade(db.getDatabase(), oldVersion, newVersion);
    }

}
