/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: entities are kept in
 * an SQLite database, one table per class, one column per field; "id" is the row id and
 * @Column(unique, index) gives unique or plain indexes. Queries take their values as parameters.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    /** Opens the app's LitePal database. */
    public static synchronized void initialize(Context context) {
        // Unlike the real LitePal, which reads the database name and mapped classes from
        // litepal.xml and opens the database lazily, this opens a database with the fixed name
        // litepal.db at once.
        database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == byte[].class) return "BLOB";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        return "INTEGER";
    }

    /** The database, with the table of the class created on first use. */
    static synchronized SQLiteDatabase db(Class<?> modelClass) {
        if (database == null) throw new IllegalStateException("LitePal.initialize(context) has not been called");
        // Tables are created the first time each class is used, from its fields, with CREATE TABLE
        // IF NOT EXISTS. The real LitePal creates the tables of the classes mapped in litepal.xml
        // and upgrades them by version; here a table that already exists never gains new columns.
        if (tables.add(modelClass)) {
            String table = table(modelClass);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                if (field.getName().equals("id")) continue;
                sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
            }
            database.execSQL(sql.append(")").toString());
            for (Field field : columns(modelClass)) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || !(column.unique() || column.index())) continue;
                database.execSQL("CREATE " + (column.unique() ? "UNIQUE " : "") + "INDEX IF NOT EXISTS "
                        + table + "_" + field.getName() + " ON " + table + " (\"" + field.getName() + "\")");
            }
        }
        return database;
    }

    public static boolean save(LitePalSupport model) {
        Class<?> modelClass = model.getClass();
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columns(modelClass)) {
                if (field.getName().equals("id")) {
                    idField = field;
                    continue;
                }
                put(values, field.getName(), field.get(model));
            }
            long id = idField == null ? 0 : idField.getLong(model);
            SQLiteDatabase db = db(modelClass);
            if (id > 0) {
                return db.update(table(modelClass), values, "id = ?", new String[]{String.valueOf(id)}) > 0;
            }
            long rowId = db.insert(table(modelClass), null, values);
            if (rowId < 0) return false;
            if (idField != null) idField.setLong(model, rowId);
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) values.putNull(key);
        else if (value instanceof String) values.put(key, (String) value);
        else if (value instanceof byte[]) values.put(key, (byte[]) value);
        else if (value instanceof Boolean) values.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Float || value instanceof Double) values.put(key, ((Number) value).doubleValue());
        else values.put(key, ((Number) value).longValue());
    }

    static <T> T read(Cursor cursor, Class<T> modelClass) throws ReflectiveOperationException {
        T model = modelClass.getDeclaredConstructor().newInstance();
        for (Field field : columns(modelClass)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || cursor.isNull(index)) continue;
            Class<?> type = field.getType();
            if (type == String.class) field.set(model, cursor.getString(index));
            else if (type == byte[].class) field.set(model, cursor.getBlob(index));
            else if (type == long.class || type == Long.class) field.set(model, cursor.getLong(index));
            else if (type == int.class || type == Integer.class) field.set(model, cursor.getInt(index));
            else if (type == boolean.class || type == Boolean.class) field.set(model, cursor.getInt(index) != 0);
            else if (type == double.class || type == Double.class) field.set(model, cursor.getDouble(index));
            else if (type == float.class || type == Float.class) field.set(model, cursor.getFloat(index));
        }
        return model;
    }
}
