package com.ixsarix.xyzj.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void coupleAvatarFavouritesPersistAndIgnoreNullCodes() {
        CoupleAvatarFavoriteStore store = new CoupleAvatarFavoriteStore(context);
        store.setFavorite("G1", true);
        store.setFavorite("G2", true);
        store.setFavorite("G2", false);
        store.setFavorite(null, true);
        store.getAllFavorites().add("changed outside");

        CoupleAvatarFavoriteStore again = new CoupleAvatarFavoriteStore(context);
        assertEquals(Collections.singleton("G1"), again.getAllFavorites());
        assertTrue(again.isFavorite("G1"));
        assertFalse(again.isFavorite("G2"));
        assertFalse(again.isFavorite(null));
    }

    @Test
    public void privacyConsentDefaultsToFalseAndPersists() {
        assertFalse(PrivacyConsentManager.isConsentAccepted(context));
        PrivacyConsentManager.setConsentAccepted(context, true);
        assertTrue(PrivacyConsentManager.isConsentAccepted(context));
    }
}
