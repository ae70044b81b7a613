/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small ORM over the app's SQLite file: beans are stored in the table named by @Table, one column
 * per field (the @Column name or the field name; static, transient and @Transient fields are left
 * out, and so are fields of types it cannot store). The id is the @Id field or a field named id or
 * _id; an int or long id is auto-increment. Tables are created when missing. Values always travel
 * as bound parameters.
 */
public class DbUtils {

    private final SQLiteDatabase database;
    private final Set<String> knownTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(DaoConfig config) {
        database = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
        int oldVersion = database.getVersion();
        int newVersion = config.dbVersion;
        // Only a higher configured version is acted on. With a stored version other than 0 and no
        // listener, the tables are kept. xUtils 2 acts on any version change and drops the
        // database's tables when no listener is set.
        if (oldVersion < newVersion) {
            // Version 0 is a new file: there is nothing to upgrade.
            if (oldVersion != 0 && config.upgradeListener != null) {
                config.upgradeListener.onUpgrade(this, oldVersion, newVersion);
            }
            database.setVersion(newVersion);
        }
    }

    public static DbUtils create(DaoConfig daoConfig) {
        // Each call opens a new instance. xUtils 2 hands back one shared instance per database
        // name.
        return new DbUtils(daoConfig);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void close() {
        database.close();
    }

    // ---- save / update / delete ----

    public boolean saveBindingId(Object entity) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (ColumnInfo column : table.columns) {
            if (column != table.id || !table.autoIncrement) {
                columns.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name));
        if (columns.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder marks = new StringBuilder();
            sql.append(" (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ",").append(quote(columns.get(i).name));
                marks.append(i == 0 ? "?" : ",?");
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        try {
            SQLiteStatement statement = database.compileStatement(sql.toString());
            try {
                for (int i = 0; i < columns.size(); i++) {
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, toDbValue(columns.get(i).get(entity)));
                }
                long rowId = statement.executeInsert();
                if (rowId == -1) {
                    return false;
                }
                if (table.id != null && table.autoIncrement) {
                    table.id.setRowId(entity, rowId);
                }
                return true;
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveBindingIdAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                saveBindingId(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Writes the given columns (all but the id when none are named) of the row with the bean's id. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = tableOf(entity.getClass());
        if (table.id == null) {
            throw new DbException("no id in " + entity.getClass().getName());
        }
        Object id = table.id.get(entity);
        if (id == null) {
            throw new DbException("id of " + entity.getClass().getName() + " is null");
        }
        update(table, entity, WhereBuilder.b(table.id.name, "=", id), updateColumnNames);
    }

    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        update(tableOf(entity.getClass()), entity, whereBuilder, updateColumnNames);
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                update(entity, updateColumnNames);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void update(TableInfo table, Object entity, WhereBuilder where, String... updateColumnNames)
            throws DbException {
        List<String> names = null;
        if (updateColumnNames != null && updateColumnNames.length > 0) {
            names = new ArrayList<String>();
            for (String name : updateColumnNames) {
                names.add(name.toLowerCase());
            }
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo column : table.columns) {
            if (column == table.id || (names != null && !names.contains(column.name.toLowerCase()))) {
                continue;
            }
            sql.append(args.isEmpty() ? "" : ",").append(quote(column.name)).append("=?");
            args.add(toDbValue(column.get(entity)));
        }
        if (args.isEmpty()) {
            return;
        }
        appendWhere(sql, args, where);
        execNonQuery(new SqlInfo(sql.toString(), args.toArray()));
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo table = tableOf(entityType);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(table.name));
        List<Object> args = new ArrayList<Object>();
        appendWhere(sql, args, whereBuilder);
        execNonQuery(new SqlInfo(sql.toString(), args.toArray()));
    }

    public void deleteById(Class<?> entityType, Object idValue) throws DbException {
        delete(entityType, WhereBuilder.b(idColumn(tableOf(entityType)), "=", idValue));
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    // ---- queries ----

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        return findFirst(Selector.from(entityType).where(idColumn(tableOf(entityType)), "=", idValue));
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo table = tableOf(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        Cursor cursor = execQuery(selector.toSqlInfo(table.name));
        try {
            while (cursor.moveToNext()) {
                result.add((T) table.read(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public Cursor execQuery(String sql) throws DbException {
        return execQuery(new SqlInfo(sql));
    }

    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        final Object[] args = sqlInfo.getBindArgs();
        try {
            return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @SuppressWarnings("deprecation")
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                        SQLiteQuery query) {
                    for (int i = 0; i < args.length; i++) {
                        DatabaseUtils.bindObjectToProgram(query, i + 1, toDbValue(args[i]));
                    }
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sqlInfo.getSql(), null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        Object[] args = sqlInfo.getBindArgs();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = toDbValue(args[i]);
        }
        try {
            database.execSQL(sqlInfo.getSql(), values);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    // ---- mapping ----

    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

    /** The table of a bean class, created in this database when missing. */
    private TableInfo tableOf(Class<?> type) throws DbException {
        TableInfo table = TABLES.get(type);
        if (table == null) {
            table = new TableInfo(type);
            TABLES.put(type, table);
        }
        // Every access creates the table when it is missing, finds and deletes included, so a find
        // on a new type gives an empty list. xUtils 2 creates tables when saving, and its finds on
        // a missing table return null.
        if (!knownTables.contains(table.name)) {
            execNonQuery(new SqlInfo(table.createSql()));
            knownTables.add(table.name);
        }
        return table;
    }

    private static String idColumn(TableInfo table) throws DbException {
        if (table.id == null) {
            throw new DbException("no id in " + table.type.getName());
        }
        return table.id.name;
    }

    private static void appendWhere(StringBuilder sql, List<Object> args, WhereBuilder where) {
        if (where != null && where.toString().length() > 0) {
            sql.append(" WHERE ").append(where);
            args.addAll(where.getBindArgs());
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static final List<Class<?>> SUPPORTED = Arrays.<Class<?>>asList(
            String.class, int.class, Integer.class, long.class, Long.class, short.class, Short.class,
            byte.class, Byte.class, boolean.class, Boolean.class, float.class, Float.class,
            double.class, Double.class, char.class, Character.class, byte[].class, Date.class,
            java.sql.Date.class);

    private static final class TableInfo {
        final Class<?> type;
        final String name;
        final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        ColumnInfo id;
        boolean autoIncrement;

        TableInfo(Class<?> type) throws DbException {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
            ColumnInfo namedId = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Transient.class) || field.isSynthetic()
                            || !SUPPORTED.contains(field.getType())) {
                        continue;
                    }
                    ColumnInfo column = new ColumnInfo(field);
                    columns.add(column);
                    if (field.isAnnotationPresent(Id.class) && id == null) {
                        id = column;
                    } else if (namedId == null
                            && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        namedId = column;
                    }
                }
            }
            if (id == null) {
                id = namedId;
            }
            if (id != null) {
                Class<?> t = id.field.getType();
                autoIncrement = t == int.class || t == Integer.class || t == long.class || t == Long.class;
            }
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
            boolean first = true;
            if (id != null) {
                sql.append(quote(id.name)).append(autoIncrement
                        ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + id.sqlType() + " PRIMARY KEY");
                first = false;
            }
            for (ColumnInfo column : columns) {
                if (column != id) {
                    sql.append(first ? "" : ",").append(quote(column.name)).append(' ').append(column.sqlType());
                    first = false;
                }
            }
            return sql.append(')').toString();
        }

        Object read(Cursor cursor) throws DbException {
            try {
                Object entity = newInstance();
                for (ColumnInfo column : columns) {
                    int index = cursor.getColumnIndex(column.name);
                    if (index >= 0) {
                        column.set(entity, cursor, index);
                    }
                }
                return entity;
            } catch (Exception e) {
                throw new DbException(e);
            }
        }

        private Object newInstance() throws Exception {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;

        ColumnInfo(Field field) {
            this.field = field;
            field.setAccessible(true);
            Column column = field.getAnnotation(Column.class);
            Id id = field.getAnnotation(Id.class);
            if (column != null && column.column().length() > 0) {
                name = column.column();
            } else if (id != null && id.column().length() > 0) {
                name = id.column();
            } else {
                name = field.getName();
            }
        }

        String sqlType() {
            Class<?> t = field.getType();
            if (t == String.class || t == char.class || t == Character.class) {
                return "TEXT";
            }
            if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                return "REAL";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            return "INTEGER";
        }

        Object get(Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setRowId(Object entity, long rowId) throws DbException {
            try {
                Class<?> t = field.getType();
                if (t == int.class || t == Integer.class) {
                    field.set(entity, (int) rowId);
                } else {
                    field.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void set(Object entity, Cursor cursor, int index) throws IllegalAccessException {
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            Object value;
            if (t == String.class) {
                value = cursor.getString(index);
            } else if (t == int.class || t == Integer.class) {
                value = cursor.getInt(index);
            } else if (t == long.class || t == Long.class) {
                value = cursor.getLong(index);
            } else if (t == short.class || t == Short.class) {
                value = cursor.getShort(index);
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (t == boolean.class || t == Boolean.class) {
                String text = cursor.getString(index);
                value = "1".equals(text) || "true".equalsIgnoreCase(text);
            } else if (t == float.class || t == Float.class) {
                value = cursor.getFloat(index);
            } else if (t == double.class || t == Double.class) {
                value = cursor.getDouble(index);
            } else if (t == char.class || t == Character.class) {
                String text = cursor.getString(index);
                if (text.length() == 0) {
                    return;
                }
                value = text.charAt(0);
            } else if (t == byte[].class) {
                value = cursor.getBlob(index);
            } else if (t == Date.class) {
                value = new Date(cursor.getLong(index));
            } else {
                value = new java.sql.Date(cursor.getLong(index));
            }
            field.set(entity, value);
        }
    }

    /** Where and how DbUtils opens its database. */
    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener upgradeListener;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDbUpgradeListener(DbUpgradeListener upgradeListener) {
            this.upgradeListener = upgradeListener;
        }
    }

    /** Called when the stored database version is lower than the configured one. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }
}
