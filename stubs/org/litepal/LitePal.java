/*
 * Maps each model class by reflection to a table in records.db, creating the table on the first
 * db() call per class, and findAll reads rows back into new instances. Unlike LitePal, it reads no
 * litepal.xml and upgrades no schema, so a table made earlier keeps its old columns. It also
 * stores no float, short, char, Date or byte[] fields.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for LitePal: keeps models in SQLite, one table per class (named after it) with an "id"
 * key and one column per String/int/long/boolean/double field. Call initialize(context) first.
 */
public class LitePal {
    private static final List<Class<?>> TYPES = Arrays.asList(String.class, int.class, Integer.class, long.class, Long.class,
            boolean.class, Boolean.class, double.class, Double.class);
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<>();

    public static void initialize(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "records.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        created.clear();
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        StringBuilder where = new StringBuilder();
        for (long id : ids) where.append(where.length() == 0 ? "id in (" : ",").append(id);
        List<T> list = new ArrayList<>();
        try (Cursor c = db(modelClass).query(modelClass.getSimpleName(), null, ids.length == 0 ? null : where + ")", null, null, null, "id")) {
            while (c.moveToNext()) {
                T model = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : fields(modelClass)) {
                    int i = c.getColumnIndexOrThrow(f.getName());
                    if (c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    f.set(model, t == String.class ? c.getString(i) : t == int.class || t == Integer.class ? c.getInt(i)
                            : t == long.class || t == Long.class ? c.getLong(i) : t == boolean.class || t == Boolean.class ? c.getInt(i) != 0 : c.getDouble(i));
                }
                ((org.litepal.crud.LitePalSupport) model).assignId(c.getLong(c.getColumnIndexOrThrow("id")));
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    // The stored fields: the class's own non-static, non-transient fields of the simple types.
    public static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            if (TYPES.contains(f.getType()) && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    // The database, with the model's table made on first use.
    public static SQLiteDatabase db(Class<?> modelClass) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (created.add(modelClass)) {
            StringBuilder sql = new StringBuilder("create table if not exists " + modelClass.getSimpleName() + " (id integer primary key autoincrement");
            for (Field f : fields(modelClass)) if (!f.getName().equals("id")) sql.append(", ").append(f.getName());
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    /**
     * fields, db and values serve LitePalSupport in this stub and are not part of LitePal's public
     * API.
     */
    public static ContentValues values(Object model) {
        ContentValues v = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                Object o = f.get(model);
                if (f.getName().equals("id") && ((Number) o).longValue() == 0) continue;
                if (o == null) v.putNull(f.getName());
                else if (o instanceof String) v.put(f.getName(), (String) o);
                else if (o instanceof Boolean) v.put(f.getName(), (Boolean) o);
                else if (o instanceof Double) v.put(f.getName(), (Double) o);
                else v.put(f.getName(), ((Number) o).longValue());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return v;
    }
}
