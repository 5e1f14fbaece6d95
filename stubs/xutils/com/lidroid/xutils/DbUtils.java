/*
 * Stand-in for xUtils 2's com.lidroid.xutils.DbUtils (the library is not available here). It keeps
 * entity rows in a real SQLite database: one table per entity class, one column per field (the
 * field's name), the field "id" as the key. Values always go in as ? parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbUtils {

    private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** One instance per database name, kept for the life of the process. */
    public static synchronized DbUtils create(Context context, String dbName) throws DbException {
        DbUtils dao = daoMap.get(dbName);
        if (dao == null) {
            try {
                dao = new DbUtils(context.getApplicationContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            daoMap.put(dbName, dao);
        }
        return dao;
    }

    /** The first row of the selector's table matching its where clause, or null (also when the table does not exist yet). */
    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        if (!tableExists(type)) {
            return null;
        }
        String sql = selectSql(selector) + " LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, selector.getWhereArgs());
            if (!cursor.moveToFirst()) {
                return null;
            }
            return (T) readEntity(type, cursor);
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The rows of the selector's table matching its where clause, in its order; empty when the table does not exist yet. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        List<T> result = new ArrayList<T>();
        Class<?> type = selector.getEntityType();
        if (!tableExists(type)) {
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectSql(selector), selector.getWhereArgs());
            while (cursor.moveToNext()) {
                result.add((T) readEntity(type, cursor));
            }
            return result;
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the entity, creating its table first if needed. An entity whose numeric id is 0 is
     * inserted and gets the generated id; any other replaces the row with its id.
     */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        try {
            createTableIfNotExist(type);
            Field idField = null;
            ContentValues values = new ContentValues();
            for (Field f : getColumns(type)) {
                Object v = f.get(entity);
                if (f.getName().equals("id")) {
                    idField = f;
                    if (v instanceof Number && ((Number) v).longValue() == 0) {
                        continue;
                    }
                }
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Number) {
                    values.put(f.getName(), v.toString());
                } else {
                    values.put(f.getName(), (String) v);
                }
            }
            long rowId = database.insertWithOnConflict(getTableName(type), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Object id = idField != null ? idField.get(entity) : null;
            if (rowId != -1 && id instanceof Number && ((Number) id).longValue() == 0) {
                if (idField.getType() == int.class) {
                    idField.setInt(entity, (int) rowId);
                } else if (idField.getType() == long.class) {
                    idField.setLong(entity, rowId);
                }
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Deletes the entity's row, found by its id; nothing when the table does not exist yet. */
    public synchronized void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        try {
            if (!tableExists(type)) {
                return;
            }
            for (Field f : getColumns(type)) {
                if (f.getName().equals("id")) {
                    database.delete(getTableName(type), "\"id\" = ?", new String[]{String.valueOf(f.get(entity))});
                }
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** Deletes the rows of the entity type's table that match the clause; nothing when the table does not exist yet. */
    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        try {
            if (tableExists(entityType)) {
                database.delete(getTableName(entityType), whereBuilder.toString(), whereBuilder.getWhereArgs());
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void createTableIfNotExist(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                .append(getTableName(type)).append("\" (");
        boolean first = true;
        for (Field f : getColumns(type)) {
            Class<?> t = f.getType();
            sql.append(first ? "" : ", ").append('"').append(f.getName()).append("\" ");
            first = false;
            if (f.getName().equals("id")) {
                sql.append(t == int.class || t == Integer.class || t == long.class || t == Long.class
                        ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "TEXT PRIMARY KEY");
            } else if (t == String.class) {
                sql.append("TEXT");
            } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
                sql.append("REAL");
            } else {
                sql.append("INTEGER");
            }
        }
        database.execSQL(sql.append(')').toString());
    }

    private static String selectSql(Selector selector) {
        return "SELECT * FROM \"" + getTableName(selector.getEntityType()) + "\""
                + (selector.getWhere().length() > 0 ? " WHERE " + selector.getWhere() : "")
                + (selector.getOrderBy() != null ? " ORDER BY " + selector.getOrderBy() : "");
    }

    static String getTableName(Class<?> type) {
        // Table names come only from the class name, and column names only from field names; this
        // stub reads none of the Table, Column or Id annotations that xUtils uses to rename tables
        // and columns or to choose the key field.
        return type.getName().replace('.', '_');
    }

    /** The instance fields that are stored as columns. */
    static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                Class<?> t = f.getType();
                // Only String and the integer, boolean and floating-point types become columns
                // here, so fields of other types, such as dates or byte arrays, are silently left
                // out of the table; xUtils instead stores such types through its column
                // converters.
                if (t == String.class || t == int.class || t == Integer.class || t == long.class
                        || t == Long.class || t == short.class || t == Short.class
                        || t == boolean.class || t == Boolean.class || t == float.class
                        || t == Float.class || t == double.class || t == Double.class) {
                    f.setAccessible(true);
                    columns.add(f);
                }
            }
        }
        return columns;
    }

    private boolean tableExists(Class<?> type) {
        Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{getTableName(type)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static Object readEntity(Class<?> type, Cursor cursor) throws DbException {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Field f : getColumns(type)) {
                int index = cursor.getColumnIndex(f.getName());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(entity, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    f.set(entity, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    f.set(entity, cursor.getLong(index));
                } else if (t == short.class || t == Short.class) {
                    f.set(entity, cursor.getShort(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(entity, cursor.getInt(index) != 0);
                } else if (t == float.class || t == Float.class) {
                    f.set(entity, cursor.getFloat(index));
                } else {
                    f.set(entity, cursor.getDouble(index));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }
}
