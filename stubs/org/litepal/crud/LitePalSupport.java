package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Stand-in for LitePal's LitePalSupport: a model stored as one row of its class's table. A model
 * field named "id" is the row key: a non-zero value is saved as the key, else it gets the new key.
 */
public class LitePalSupport {
    private transient long baseObjId;

    public boolean save() {
        SQLiteDatabase db = LitePal.db(getClass());
        String table = getClass().getSimpleName();
        if (baseObjId > 0) {
            return db.update(table, LitePal.values(this), "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insertWithOnConflict(table, null, LitePal.values(this), SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) return false;
        assignId(id);
        return true;
    }

    // conditions: a where clause ("id = ?") and its arguments; updates the rows it matches, else saves.
    public boolean saveOrUpdate(String... conditions) {
        SQLiteDatabase db = LitePal.db(getClass());
        String table = getClass().getSimpleName();
        String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
        try (Cursor c = db.query(table, new String[]{"id"}, conditions[0], args, null, null, "id")) {
            if (!c.moveToFirst()) return save();
            db.update(table, LitePal.values(this), conditions[0], args);
            assignId(c.getLong(0));
            return true;
        }
    }

    // Records the row key, also in the model's own "id" field when it has one.
    public void assignId(long id) {
        baseObjId = id;
        for (Field f : LitePal.fields(getClass())) {
            if (!f.getName().equals("id")) continue;
            try {
                if (f.getType() == int.class || f.getType() == Integer.class) f.set(this, (int) id);
                else f.set(this, id);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
