/*
 * Tests WallpaperDetailActivity, opened through its createIntent factory with the same image path
 * each time, against StubBackend through the rule. The tests cover the title fallback, refusal of
 * id 0, and an activity result that reports a favorite only when it actually changed. They also
 * cover downloads with and without a rewarded ad, and setting the served image as home, lock or
 * both wallpapers through the options dialog. The repository, DownloadManager and WallpaperManager
 * are all read through the application context, so the shadows see what the activity wrote.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();

    private WallpaperDetailActivity open(long id, String title) {
        // Each call builds a new activity and takes it through setup, so a test can open several
        // instances one after another.
        Intent intent = WallpaperDetailActivity.createIntent(ctx, id, title, "images/wallpaper/3.png", false);
        return Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void showsTitleOrDefaultAndRejectsIdZero() {
        assertEquals("Sunset", ((TextView) open(3, "Sunset").findViewById(R.id.wallpaper_title)).getText().toString());
        assertEquals(ctx.getString(R.string.default_wallpaper_title),
                ((TextView) open(3, null).findViewById(R.id.wallpaper_title)).getText().toString());
        // With id 0 the activity finishes itself during setup.
        assertTrue(open(0, "Sunset").isFinishing());
    }

    @Test
    public void favoriteIsStoredAndOnlyANetChangeIsReturned() {
        // One click turns the favorite on. On finish the result is RESULT_OK with id 3 and
        // favorite=true.
        WallpaperDetailActivity once = open(3, "Sunset");
        once.findViewById(R.id.favorite_button).performClick();
        assertTrue(FavoritesRepository.getInstance(ctx).isWallpaperFavorite(3));
        once.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(once).getResultCode());
        assertEquals(3L, shadowOf(once).getResultIntent().getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1));
        assertTrue(shadowOf(once).getResultIntent().getBooleanExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_FAVORITE, false));

        // The repository already holds wallpaper 3 from the first instance, so the two clicks
        // remove it and then add it back. The final state equals the starting state, so this
        // activity returns RESULT_CANCELED with no result intent.
        WallpaperDetailActivity twice = open(3, "Sunset");
        twice.findViewById(R.id.favorite_button).performClick();
        twice.findViewById(R.id.favorite_button).performClick();
        assertTrue(FavoritesRepository.getInstance(ctx).isWallpaperFavorite(3));
        twice.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(twice).getResultCode());
        assertNull(shadowOf(twice).getResultIntent());
    }

    @Test
    public void downloadWithoutAdEnqueuesIntoPicturesWallpapers() {
        // The title Sunset 2 becomes the file name sunset_2.jpg: lowercased, with the space
        // replaced by an underscore, placed under Pictures/Wallpapers.
        open(3, "Sunset 2").findViewById(R.id.download_button).performClick();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("http://backend.example/api/images/wallpaper/3.png", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/Pictures/Wallpapers/sunset_2.jpg"));
    }

    @Test
    public void adDownloadNeedsTheRewardBeforeClosing() {
        WallpaperDetailActivity activity = open(3, "Sunset");
        // A close before onReward enqueues nothing. After onReward, the next close enqueues
        // exactly one request.
        activity.rewardAd.listener.onAdClosed(null);
        assertEquals(0, downloads().getRequestCount());
        activity.rewardAd.listener.onReward(null);
        activity.rewardAd.listener.onAdClosed(null);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void setsHomeLockAndBothWithTheServedImage() throws Exception {
        Bitmap served;
        // Fetches the image directly through the proxy so sameAs can compare it with each bitmap
        // that gets set.
        try (InputStream in = new URL("http://backend.example/api/images/wallpaper/3.png").openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        WallpaperDetailActivity activity = open(3, "Sunset");
        ShadowWallpaperManager wm = shadowOf(WallpaperManager.getInstance(ctx));
        // Each row holds the flags for the case, then whether a home bitmap is expected, then
        // whether a lock bitmap is expected. Row i is also option i in the dialog. Since
        // FLAG_SYSTEM is 1 and FLAG_LOCK is 2, the both case has c[0] == 3.
        int[][] cases = {{WallpaperManager.FLAG_SYSTEM, 1, 0}, {WallpaperManager.FLAG_LOCK, 0, 1},
                {WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, 1, 1}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            // The static reset clears bitmaps set by the previous case, so each case checks only
            // its own.
            ShadowWallpaperManager.reset();
            activity.findViewById(R.id.set_wallpaper_button).performClick();
            ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            // Waits for the home bitmap when home is expected, otherwise for the lock bitmap. In
            // the both case it also waits for the lock bitmap.
            int flag = c[1] == 1 ? WallpaperManager.FLAG_SYSTEM : WallpaperManager.FLAG_LOCK;
            TestSupport.await(() -> wm.getBitmap(flag) != null && (c[0] != 3 || wm.getBitmap(WallpaperManager.FLAG_LOCK) != null));
            for (int f : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                Bitmap set = wm.getBitmap(f);
                boolean expected = (f == WallpaperManager.FLAG_SYSTEM ? c[1] : c[2]) == 1;
                assertEquals(expected, set != null);
                if (set != null) {
                    assertTrue(served.sameAs(set));
                }
            }
        }
    }
}
