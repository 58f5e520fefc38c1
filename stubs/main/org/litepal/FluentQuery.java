/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: a query built from
 * a where clause with ? placeholders and its values.
 */
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String where;
    private final String[] args;
    private String order;
    private int offset = 0;
    private int limit = -1;

    FluentQuery(String[] conditions) {
        where = conditions.length == 0 ? null : conditions[0];
        args = conditions.length <= 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    public FluentQuery order(String column) {
        this.order = column;
        return this;
    }

    public FluentQuery offset(int offset) {
        this.offset = offset;
        return this;
    }

    public FluentQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String limits = limit < 0 && offset <= 0 ? null : (offset > 0 ? offset : 0) + "," + limit;
        List<T> result = new ArrayList<>();
        try (Cursor cursor = LitePal.db(modelClass).query(LitePal.table(modelClass), null, where, args,
                null, null, order, limits)) {
            while (cursor.moveToNext()) {
                result.add(LitePal.read(cursor, modelClass));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public <T> T findFirst(Class<T> modelClass) {
        int saved = limit;
        limit = 1;
        List<T> rows = find(modelClass);
        limit = saved;
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(Class<?> modelClass) {
        try (Cursor cursor = LitePal.db(modelClass).query(LitePal.table(modelClass), new String[]{"count(*)"},
                where, args, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
