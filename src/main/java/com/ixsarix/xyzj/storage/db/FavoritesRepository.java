/*
 * Persists wallpaper and couple-avatar favorites in the shared favorites table through one
 * process-wide instance obtained from getInstance. Each kind of favorite is written by an add or
 * set method, removed by its item key, checked through exists and read back either as model
 * objects ordered newest first or as a set of keys. Wallpapers are keyed by their numeric id;
 * couple avatars by the key from computeCoupleAvatarKey, with their id and group code also packed
 * into the extra column so that getCoupleAvatarFavorites can rebuild them.
 */
package com.ixsarix.xyzj.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.Wallpaper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 统一收藏仓库，支持壁纸收藏及情侣头像组收藏的持久化存储。
 */
public class FavoritesRepository {

    /**
     * Prefixes on couple-avatar keys built from an id or from image URLs; a key with neither
     * prefix is taken to be a group code when rows are read back.
     */
    private static final String KEY_PREFIX_ID = "ID:";
    private static final String KEY_PREFIX_URL = "URL:";
    /**
     * The extra column for couple avatars holds segments such as id=7;group=g1, separated by the
     * delimiter.
     */
    private static final String EXTRA_PREFIX_ID = "id=";
    private static final String EXTRA_PREFIX_GROUP = "group=";
    private static final String EXTRA_DELIMITER = ";";

    private static FavoritesRepository instance;

    private final FavoritesDatabaseHelper dbHelper;

    private FavoritesRepository(Context context) {
        dbHelper = new FavoritesDatabaseHelper(context.getApplicationContext());
    }

    /**
     * Created on first call with the application context of whatever context is passed; later
     * calls ignore their argument and return the same instance.
     */
    public static FavoritesRepository getInstance(Context context) {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a repository.
            synchronized (FavoritesRepository.class) {
                if (instance == null) {
                    instance = new FavoritesRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * 设置壁纸收藏状态，直接根据传入值写入或移除。
     */
    public void setWallpaperFavorite(Wallpaper wallpaper, boolean favorite) {
        // A wallpaper without an id cannot be keyed, so nothing is written or removed.
        Long id = wallpaper.getId();
        if (id == null) {
            return;
        }
        if (favorite) {
            addWallpaperFavorite(wallpaper);
        } else {
            removeWallpaperFavorite(id);
        }
    }

    public void addWallpaperFavorite(Wallpaper wallpaper) {
        if (wallpaper.getId() == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FavoritesDatabaseHelper.COLUMN_ITEM_ID, String.valueOf(wallpaper.getId()));
        values.put(FavoritesDatabaseHelper.COLUMN_TYPE, FavoritesDatabaseHelper.TYPE_WALLPAPER);
        values.put(FavoritesDatabaseHelper.COLUMN_TITLE, wallpaper.getTitle());
        values.put(FavoritesDatabaseHelper.COLUMN_DESCRIPTION, wallpaper.getDescription());
        values.put(FavoritesDatabaseHelper.COLUMN_IMAGE_URL, wallpaper.getImageUrl());
        values.put(FavoritesDatabaseHelper.COLUMN_THUMB_URL, wallpaper.getThumbnailUrl());
        // For wallpaper rows the extra column carries the category.
        values.put(FavoritesDatabaseHelper.COLUMN_EXTRA, wallpaper.getCategory());
        // Writing the time here overrides the table default and is in milliseconds; since a repeat
        // add replaces the row, favoriting again moves a wallpaper to the top of the newest-first
        // list.
        values.put(FavoritesDatabaseHelper.COLUMN_CREATED_AT, System.currentTimeMillis());
        db.insertWithOnConflict(FavoritesDatabaseHelper.TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes only the wallpaper row for this id; a couple-avatar row with the same item_id is
     * left alone, and removing an id that is not stored changes nothing.
     */
    public void removeWallpaperFavorite(long wallpaperId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                FavoritesDatabaseHelper.COLUMN_TYPE + "=? AND " + FavoritesDatabaseHelper.COLUMN_ITEM_ID + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_WALLPAPER, String.valueOf(wallpaperId)}
        );
    }

    public boolean isWallpaperFavorite(long wallpaperId) {
        return exists(FavoritesDatabaseHelper.TYPE_WALLPAPER, String.valueOf(wallpaperId));
    }

    public List<Wallpaper> getWallpaperFavorites() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Wallpaper> result = new ArrayList<>();
        try (Cursor cursor = db.query(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                null,
                FavoritesDatabaseHelper.COLUMN_TYPE + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_WALLPAPER},
                null,
                null,
                FavoritesDatabaseHelper.COLUMN_CREATED_AT + " DESC")) {
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                Wallpaper wallpaper = new Wallpaper();
                // An item_id that does not parse as a number yields a wallpaper whose id is null.
                wallpaper.setId(parseLong(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ITEM_ID))));
                wallpaper.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_TITLE)));
                wallpaper.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_DESCRIPTION)));
                wallpaper.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_IMAGE_URL)));
                wallpaper.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_THUMB_URL)));
                wallpaper.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_EXTRA)));
                // Every row read here is a favorite by definition, so the flag is set without a
                // lookup.
                wallpaper.setFavorite(true);
                result.add(wallpaper);
            }
        }
        return result;
    }

    public Set<Long> getWallpaperFavoriteIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Set<Long> ids = new HashSet<>();
        try (Cursor cursor = db.query(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                new String[]{FavoritesDatabaseHelper.COLUMN_ITEM_ID},
                FavoritesDatabaseHelper.COLUMN_TYPE + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_WALLPAPER},
                null,
                null,
                null)) {
            if (cursor == null) {
                return ids;
            }
            while (cursor.moveToNext()) {
                // Unparsable ids are skipped rather than added as null.
                Long id = parseLong(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ITEM_ID)));
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public void addCoupleAvatarFavorite(CoupleAvatar avatar) {
        // Rows are keyed by group code, else id, else the two image URLs; with none of these the
        // avatar is not saved.
        String itemId = computeCoupleAvatarKey(avatar);
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FavoritesDatabaseHelper.COLUMN_ITEM_ID, itemId);
        values.put(FavoritesDatabaseHelper.COLUMN_TYPE, FavoritesDatabaseHelper.TYPE_COUPLE_AVATAR);
        values.put(FavoritesDatabaseHelper.COLUMN_TITLE, avatar.getTitle());
        values.put(FavoritesDatabaseHelper.COLUMN_DESCRIPTION, avatar.getDescription());
        // The male URL goes into image_url and the female URL into thumb_url;
        // getCoupleAvatarFavorites reads them back from the same columns.
        values.put(FavoritesDatabaseHelper.COLUMN_IMAGE_URL, avatar.getMaleImageUrl());
        values.put(FavoritesDatabaseHelper.COLUMN_THUMB_URL, avatar.getFemaleImageUrl());
        values.put(FavoritesDatabaseHelper.COLUMN_EXTRA, buildCoupleAvatarExtra(avatar));
        values.put(FavoritesDatabaseHelper.COLUMN_CREATED_AT, System.currentTimeMillis());
        db.insertWithOnConflict(FavoritesDatabaseHelper.TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes only the couple-avatar row with this key; rows of other types sharing the string are
     * untouched.
     */
    public void removeCoupleAvatarFavorite(String itemId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                FavoritesDatabaseHelper.COLUMN_TYPE + "=? AND " + FavoritesDatabaseHelper.COLUMN_ITEM_ID + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_COUPLE_AVATAR, itemId}
        );
    }

    /**
     * 设置情侣头像收藏状态，直接根据传入值写入或移除。
     */
    public void setCoupleAvatarFavorite(CoupleAvatar avatar, boolean favorite) {
        // The key is computed once here so removal targets the same row that
        // addCoupleAvatarFavorite would write.
        String itemId = computeCoupleAvatarKey(avatar);
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        if (favorite) {
            addCoupleAvatarFavorite(avatar);
        } else {
            removeCoupleAvatarFavorite(itemId);
        }
    }

    /**
     * Expects a key in the form computeCoupleAvatarKey returns, for example ID:7 rather than 7.
     */
    public boolean isCoupleAvatarFavorite(String itemId) {
        return exists(FavoritesDatabaseHelper.TYPE_COUPLE_AVATAR, itemId);
    }

    public List<CoupleAvatar> getCoupleAvatarFavorites() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<CoupleAvatar> result = new ArrayList<>();
        try (Cursor cursor = db.query(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                null,
                FavoritesDatabaseHelper.COLUMN_TYPE + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_COUPLE_AVATAR},
                null,
                null,
                FavoritesDatabaseHelper.COLUMN_CREATED_AT + " DESC")) {
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                CoupleAvatar avatar = new CoupleAvatar();
                String itemId = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ITEM_ID));
                String extra = cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_EXTRA));
                // The extra column is applied first so that the group code chosen next can
                // override any group parsed from it.
                applyCoupleAvatarExtra(avatar, extra);
                // Example: key ID:7 with extra id=7 sets id 7 and leaves the group unset, while
                // key g1 with extra id=7;group=g1 sets id 7 and group g1.
                String groupCode = extractGroupCode(itemId, extra);
                if (!TextUtils.isEmpty(groupCode)) {
                    avatar.setGroupCode(groupCode);
                }
                avatar.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_TITLE)));
                avatar.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_DESCRIPTION)));
                avatar.setMaleImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_IMAGE_URL)));
                avatar.setFemaleImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_THUMB_URL)));
                result.add(avatar);
            }
        }
        return result;
    }

    public Set<String> getFavoriteCoupleAvatarIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Set<String> ids = new HashSet<>();
        try (Cursor cursor = db.query(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                new String[]{FavoritesDatabaseHelper.COLUMN_ITEM_ID},
                FavoritesDatabaseHelper.COLUMN_TYPE + "=?",
                new String[]{FavoritesDatabaseHelper.TYPE_COUPLE_AVATAR},
                null,
                null,
                null)) {
            if (cursor == null) {
                return ids;
            }
            while (cursor.moveToNext()) {
                // These are the stored keys as written, which may mix plain group codes with ID:
                // and URL: forms.
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow(FavoritesDatabaseHelper.COLUMN_ITEM_ID)));
            }
        }
        return ids;
    }

    /**
     * Example: group code g1 gives g1; no group and id 7 gives ID:7; neither, with male URL m and
     * no female URL, gives URL:m| with an empty female part. Returns null only when the group code
     * and both URLs are empty and the id is null.
     */
    public static String computeCoupleAvatarKey(CoupleAvatar avatar) {
        if (!TextUtils.isEmpty(avatar.getGroupCode())) {
            return avatar.getGroupCode();
        }
        if (avatar.getId() != null) {
            return KEY_PREFIX_ID + avatar.getId();
        }
        String male = avatar.getMaleImageUrl();
        String female = avatar.getFemaleImageUrl();
        if (TextUtils.isEmpty(male) && TextUtils.isEmpty(female)) {
            return null;
        }
        return KEY_PREFIX_URL + (male == null ? "" : male) + "|" + (female == null ? "" : female);
    }

    /**
     * Selects only _id and reports true if at least one row matches both the type and the key.
     */
    private boolean exists(String type, String itemId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(
                FavoritesDatabaseHelper.TABLE_FAVORITES,
                new String[]{FavoritesDatabaseHelper.COLUMN_ID},
                FavoritesDatabaseHelper.COLUMN_TYPE + "=? AND " + FavoritesDatabaseHelper.COLUMN_ITEM_ID + "=?",
                new String[]{type, itemId},
                null,
                null,
                null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Returns null for null, empty or non-numeric text instead of throwing, so callers can treat a
     * bad stored id as absent.
     */
    private Long parseLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Example: id 7 and group g1 give id=7;group=g1; only group g1 gives group=g1; with neither
     * the method returns null and the column is stored as null.
     */
    private String buildCoupleAvatarExtra(CoupleAvatar avatar) {
        StringBuilder builder = new StringBuilder();
        if (avatar.getId() != null) {
            builder.append(EXTRA_PREFIX_ID).append(avatar.getId());
        }
        if (!TextUtils.isEmpty(avatar.getGroupCode())) {
            if (builder.length() > 0) {
                builder.append(EXTRA_DELIMITER);
            }
            builder.append(EXTRA_PREFIX_GROUP).append(avatar.getGroupCode());
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    private void applyCoupleAvatarExtra(CoupleAvatar avatar, String extra) {
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        // Extra without any = is read as a bare number and used as the id; if it does not parse,
        // the id is set to null.
        if (!extra.contains("=")) {
            Long id = parseLong(extra);
            avatar.setId(id);
            return;
        }
        // Segments with other prefixes are ignored, and a later id= or group= segment overwrites
        // an earlier one.
        String[] segments = extra.split(EXTRA_DELIMITER);
        for (String segment : segments) {
            if (segment.startsWith(EXTRA_PREFIX_ID)) {
                avatar.setId(parseLong(segment.substring(EXTRA_PREFIX_ID.length())));
            } else if (segment.startsWith(EXTRA_PREFIX_GROUP)) {
                avatar.setGroupCode(segment.substring(EXTRA_PREFIX_GROUP.length()));
            }
        }
    }

    private String extractGroupCode(String itemId, String extra) {
        if (TextUtils.isEmpty(itemId)) {
            return extractGroupFromExtra(extra);
        }
        // Prefixed keys carry no group code themselves, so the group, if any, comes from the extra
        // column; any other non-empty key is the group code.
        if (itemId.startsWith(KEY_PREFIX_ID) || itemId.startsWith(KEY_PREFIX_URL)) {
            return extractGroupFromExtra(extra);
        }
        return itemId;
    }

    private String extractGroupFromExtra(String extra) {
        if (TextUtils.isEmpty(extra) || !extra.contains("=")) {
            return null;
        }
        // Returns the value of the first group= segment, or null when none exists or the extra is
        // a bare number.
        String[] segments = extra.split(EXTRA_DELIMITER);
        for (String segment : segments) {
            if (segment.startsWith(EXTRA_PREFIX_GROUP)) {
                return segment.substring(EXTRA_PREFIX_GROUP.length());
            }
        }
        return null;
    }
}
