/*
 * Keeps the favorite couple-avatar group codes as one string set in a private preferences file.
 * Callers read through getAllFavorites, which hands back a copy; setFavorite takes that copy, adds
 * or removes one code and writes the whole set back.
 */
package com.ixsarix.xyzj.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the couple avatar favorites locally using {@link SharedPreferences}.
 */
public class CoupleAvatarFavoriteStore {

    private static final String PREF_NAME = "couple_avatar_favorites";
    private static final String KEY_FAVORITES = "favorites";

    private final SharedPreferences sharedPreferences;

    public CoupleAvatarFavoriteStore(Context context) {
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Copying keeps edits away from the set instance that getStringSet returns; an absent key
     * gives an empty set.
     */
    public Set<String> getAllFavorites() {
        Set<String> set = sharedPreferences.getStringSet(KEY_FAVORITES, Collections.<String>emptySet());
        // return a copy to avoid accidental mutation
        return new HashSet<>(set);
    }

    public boolean isFavorite(String groupCode) {
        if (groupCode == null) {
            return false;
        }
        Set<String> favorites = getAllFavorites();
        return favorites.contains(groupCode);
    }

    public void setFavorite(String groupCode, boolean favorite) {
        if (groupCode == null) {
            return;
        }
        Set<String> favorites = getAllFavorites();
        if (favorite) {
            favorites.add(groupCode);
        } else {
            favorites.remove(groupCode);
        }
        // apply changes the in-memory value at once and saves to disk in the background.
        sharedPreferences.edit().putStringSet(KEY_FAVORITES, favorites).apply();
    }
}
