package com.ixsarix.xyzj.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsarix.xyzj.TestSupport;
import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.Wallpaper;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesRepositoryTest {

    private FavoritesRepository repository;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        repository = FavoritesRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static Wallpaper wallpaper(long id, String title) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setId(id);
        wallpaper.setTitle(title);
        wallpaper.setImageUrl("images/" + id + ".png");
        wallpaper.setCategory("风景");
        return wallpaper;
    }

    private static CoupleAvatar avatar(Long id, String group, String male, String female) {
        CoupleAvatar avatar = new CoupleAvatar();
        avatar.setId(id);
        avatar.setGroupCode(group);
        avatar.setMaleImageUrl(male);
        avatar.setFemaleImageUrl(female);
        return avatar;
    }

    @Test
    public void wallpaperFavouriteRoundTripListsNewestFirst() throws Exception {
        repository.setWallpaperFavorite(wallpaper(1, "旧"), true);
        Thread.sleep(5);
        repository.setWallpaperFavorite(wallpaper(2, "新"), true);

        assertTrue(repository.isWallpaperFavorite(1));
        assertEquals(2, repository.getWallpaperFavoriteIds().size());
        List<Wallpaper> list = repository.getWallpaperFavorites();
        assertEquals(Long.valueOf(2), list.get(0).getId());
        assertEquals("旧", list.get(1).getTitle());
        assertEquals("风景", list.get(1).getCategory());
        assertTrue(list.get(1).isFavorite());

        repository.setWallpaperFavorite(wallpaper(1, "旧"), false);
        assertFalse(repository.isWallpaperFavorite(1));
        assertEquals(Collections.singleton(2L), repository.getWallpaperFavoriteIds());
    }

    @Test
    public void coupleAvatarKeyPrefersGroupThenIdThenUrls() {
        assertEquals("G1", FavoritesRepository.computeCoupleAvatarKey(avatar(42L, "G1", "m.png", null)));
        assertEquals("ID:42", FavoritesRepository.computeCoupleAvatarKey(avatar(42L, "", "m.png", null)));
        assertEquals("URL:m.png|", FavoritesRepository.computeCoupleAvatarKey(avatar(null, null, "m.png", null)));
        assertNull(FavoritesRepository.computeCoupleAvatarKey(avatar(null, null, "", null)));

        repository.addCoupleAvatarFavorite(avatar(null, null, null, null));
        assertTrue(repository.getFavoriteCoupleAvatarIds().isEmpty());
    }

    @Test
    public void coupleAvatarExtraIsReadBackForEachKeyKind() throws Exception {
        repository.addCoupleAvatarFavorite(avatar(42L, "G1", "m1.png", "f1.png"));
        Thread.sleep(5);
        repository.addCoupleAvatarFavorite(avatar(7L, null, "m2.png", "f2.png"));
        Thread.sleep(5);
        repository.addCoupleAvatarFavorite(avatar(null, null, "m3.png", "f3.png"));

        List<CoupleAvatar> list = repository.getCoupleAvatarFavorites();
        assertEquals(3, list.size());
        assertNull(list.get(0).getId());
        assertNull(list.get(0).getGroupCode());
        assertEquals("m3.png", list.get(0).getMaleImageUrl());
        assertEquals(Long.valueOf(7), list.get(1).getId());
        assertNull(list.get(1).getGroupCode());
        assertEquals(Long.valueOf(42), list.get(2).getId());
        assertEquals("G1", list.get(2).getGroupCode());
        assertEquals("f1.png", list.get(2).getFemaleImageUrl());
        assertTrue(repository.isCoupleAvatarFavorite("ID:7"));

        repository.setCoupleAvatarFavorite(avatar(7L, null, "m2.png", "f2.png"), false);
        assertFalse(repository.isCoupleAvatarFavorite("ID:7"));
    }

    @Test
    public void addingTheSameItemAgainKeepsOneRow() {
        repository.addCoupleAvatarFavorite(avatar(1L, "G1", "a.png", "b.png"));
        repository.addCoupleAvatarFavorite(avatar(1L, "G1", "c.png", "d.png"));
        repository.addWallpaperFavorite(wallpaper(5, "一"));
        repository.addWallpaperFavorite(wallpaper(5, "二"));

        List<CoupleAvatar> avatars = repository.getCoupleAvatarFavorites();
        assertEquals(1, avatars.size());
        assertEquals("c.png", avatars.get(0).getMaleImageUrl());
        List<Wallpaper> wallpapers = repository.getWallpaperFavorites();
        assertEquals(1, wallpapers.size());
        assertEquals("二", wallpapers.get(0).getTitle());
    }
}
