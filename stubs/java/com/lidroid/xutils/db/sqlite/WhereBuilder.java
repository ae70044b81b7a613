/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A WHERE condition built from "column op value" terms; the values are bound as ? parameters. A
 * null value with "=" or "!=" becomes IS NULL or IS NOT NULL.
 */
public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> bindArgs = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        append(sql.length() == 0 ? null : "AND", columnName, op, value);
        return this;
    }

    /** Joins another builder in parentheses with AND or OR. */
    WhereBuilder expr(String connector, WhereBuilder other) {
        if (other == null || other.sql.length() == 0) {
            return this;
        }
        if (sql.length() > 0) {
            sql.append(' ').append(connector).append(' ');
        }
        sql.append('(').append(other.sql).append(')');
        bindArgs.addAll(other.bindArgs);
        return this;
    }

    private void append(String connector, String columnName, String op, Object value) {
        if (connector != null) {
            sql.append(' ').append(connector).append(' ');
        }
        sql.append(columnName);
        String trimmed = op.trim();
        if (value == null && ("=".equals(trimmed) || "==".equals(trimmed))) {
            sql.append(" IS NULL");
        } else if (value == null && ("!=".equals(trimmed) || "<>".equals(trimmed))) {
            sql.append(" IS NOT NULL");
        } else {
            sql.append(' ').append(trimmed).append(" ?");
            bindArgs.add(value);
        }
    }

    /** The bound values, in placeholder order. */
    public List<Object> getBindArgs() {
        return Collections.unmodifiableList(bindArgs);
    }

    /** The condition text, without the WHERE keyword. */
    @Override
    public String toString() {
        return sql.toString();
    }
}
