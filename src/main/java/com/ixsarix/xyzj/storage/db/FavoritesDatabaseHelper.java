/*
 * Defines and creates the single SQLite table that holds all favorites, with wallpapers and couple
 * avatars told apart by the type column.
 */
package com.ixsarix.xyzj.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 负责管理收藏数据的 SQLite 数据库结构。
 */
public class FavoritesDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "favorites.db";
    /**
     * Raising this runs onUpgrade, which drops the table and so erases every stored favorite.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_FAVORITES = "favorites";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ITEM_ID = "item_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_THUMB_URL = "thumb_url";
    public static final String COLUMN_EXTRA = "extra";
    public static final String COLUMN_CREATED_AT = "created_at";

    public static final String TYPE_WALLPAPER = "wallpaper";
    public static final String TYPE_COUPLE_AVATAR = "couple_avatar";

    /**
     * A row is identified by the pair of item_id and type, so the same item_id can exist once per
     * type; inserting a pair already present replaces the old row, which gets a new _id.
     * created_at falls back to the current Unix time in seconds only when an insert leaves it out.
     */
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITES + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_ITEM_ID + " TEXT NOT NULL," +
                    COLUMN_TYPE + " TEXT NOT NULL," +
                    COLUMN_TITLE + " TEXT," +
                    COLUMN_DESCRIPTION + " TEXT," +
                    COLUMN_IMAGE_URL + " TEXT," +
                    COLUMN_THUMB_URL + " TEXT," +
                    COLUMN_EXTRA + " TEXT," +
                    COLUMN_CREATED_AT + " INTEGER DEFAULT (strftime('%s','now')), " +
                    "UNIQUE (" + COLUMN_ITEM_ID + ", " + COLUMN_TYPE + ") ON CONFLICT REPLACE" +
                    ");";

    public FavoritesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows are not migrated; the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        onCreate(db);
    }
}
