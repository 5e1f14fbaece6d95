/*
 * Stand-in for xUtils 2's com.lidroid.xutils.db.sqlite.Selector (the library is not available
 * here): the entity class to read and a where clause whose values are bound as ? parameters.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a single condition is held, and each where call replaces the previous one. There is no and,
 * or, limit or offset, which xUtils 2's Selector offers.
 */
public class Selector {

    final Class<?> entityType;
    final StringBuilder where = new StringBuilder();
    final List<Object> whereArgs = new ArrayList<Object>();
    String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** One condition {@code column op ?}; op is a SQL comparison such as "=". */
    public Selector where(String columnName, String op, Object value) {
        where.setLength(0);
        whereArgs.clear();
        where.append('"').append(columnName).append("\" ").append(op).append(" ?");
        whereArgs.add(value);
        return this;
    }

    /** Sorts by the column, descending when desc. */
    public Selector orderBy(String columnName, boolean desc) {
        orderBy = '"' + columnName + '"' + (desc ? " DESC" : " ASC");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The where clause without the WHERE keyword, or "" for none. */
    public String getWhere() {
        return where.toString();
    }

    /** The ORDER BY clause without the keywords, or null for none. */
    public String getOrderBy() {
        return orderBy;
    }

    public String[] getWhereArgs() {
        String[] args = new String[whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            Object v = whereArgs.get(i);
            args[i] = v instanceof Boolean ? (((Boolean) v) ? "1" : "0") : String.valueOf(v);
        }
        return args;
    }
}
