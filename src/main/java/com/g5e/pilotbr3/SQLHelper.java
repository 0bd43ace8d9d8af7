/*
 * Persists small integer settings in a SQLite database through static helpers that each open a
 * fresh helper on App.sActivity, do one query or write against the Config table, and close the
 * database in a finally block. Callers address a value by slot number, which is written straight
 * into the _id column, so reads and writes for one slot meet on the same row. Every helper
 * swallows exceptions and turns them into a default return or no effect, so callers never see a
 * database failure.
 */
package com.g5e.pilotbr3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores one integer per key in a single "Config" table; the key goes into _id itself, so each
 * slot holds at most one row.
 */
public class SQLHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "Config";
    public static final String VALUE = "login";
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Pilots";
    /**
     * _id is both the primary key and the slot number callers pass; autoincrement would only
     * assign a key to a row inserted without _id, and every helper here puts _id explicitly.
     */
    private static final String CREATE_TABLE =
            "create table " + TABLE_NAME + " ( _id integer primary key autoincrement, " + VALUE + " integer)";

    public SQLHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when getWritableDatabase or getReadableDatabase first finds no database file.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

    /**
     * Plain insert: a second call with the same slot makes the insert fail on the primary key,
     * and nothing is reported.
     */
    public static void addRecord(int slot, int value) {
        SQLiteDatabase db = null;

        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", slot);
            cv.put(VALUE, value);
            db.insert(TABLE_NAME, null, cv);
            return;
        } catch (Exception e) {
            return;
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Returns the number of rows changed: 0 when no row has this slot, and -1 when opening or
     * updating throws.
     */
    public static int updateRecord(int slot, int value) {
        SQLiteDatabase db = null;

        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", slot);
            cv.put(VALUE, value);
            // The where clause matches the same slot that cv writes into _id, so the row keeps its
            // key; update returns the count of matched rows, which is 0 or 1 because _id is
            // unique.
            return db.update(TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(slot)});
        } catch (Exception e) {
            return -1;
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    public static void addOrUpdateRecord(int slot, int value) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("_id", slot);
            cv.put(VALUE, value);

            // Looks the slot up first so a new slot is inserted and an existing one is updated,
            // avoiding the primary-key failure a second plain insert would hit.
            cursor = db.query(TABLE_NAME, new String[]{VALUE}, "_id=?", new String[]{String.valueOf(slot)}, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                db.update(TABLE_NAME, cv, "_id=?", new String[]{String.valueOf(slot)});
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
            return;
        } catch (Exception e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the stored value, or 0 when the slot has no row or reading fails, so a stored 0 and
     * an absent slot look the same to callers.
     */
    public static int readRecord(int slot) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            SQLHelper dbOpenHelper = new SQLHelper(App.sActivity);
            db = dbOpenHelper.getReadableDatabase();

            cursor = db.query(TABLE_NAME, new String[]{"_id", VALUE}, "_id=?", new String[]{String.valueOf(slot)}, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                // Column 1 is VALUE, because the projection lists _id first.
                return cursor.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
