/*
 * Stand-in for xUtils 2's com.lidroid.xutils.db.sqlite.WhereBuilder (the library is not available
 * here): a where clause for DbUtils.delete whose value is bound as a ? parameter.
 */
package com.lidroid.xutils.db.sqlite;

/**
 * Holds a single condition; xUtils's WhereBuilder chains further ones with and and or.
 */
public class WhereBuilder {

    private final String where;
    private final Object value;

    private WhereBuilder(String where, Object value) {
        this.where = where;
        this.value = value;
    }

    /** Begins the clause with one condition {@code column op ?}; op is a SQL comparison such as "=". */
    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder('"' + columnName + "\" " + op + " ?", value);
    }

    /** The clause without the WHERE keyword. */
    @Override
    public String toString() {
        return where;
    }

    public String[] getWhereArgs() {
        return new String[]{String.valueOf(value)};
    }
}
