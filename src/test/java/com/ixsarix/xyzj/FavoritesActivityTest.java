/*
 * Drives FavoritesActivity under Robolectric, using favorites that are written straight into
 * FavoritesRepository before the activity is built, so the screen loads them during setup. One
 * test checks that a wallpaper unfavorited in its detail screen, and reported back as an activity
 * result, is removed from the list and the adapter without a reload. The other test uses the
 * couple avatar dialog: it toggles the favorite twice and then starts the two image downloads.
 * Every test resets the repository singleton and Glide on both sides.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.model.CoupleAvatar;
import com.ixsarix.xyzj.model.Wallpaper;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * TestSupport.reset nulls the repository's static instance through reflection and tears Glide
     * down, so no instance tied to an earlier test's application is reused here.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Resetting again after the test means the next test starts without this test's singleton.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Lays the window out and returns the first card. */
    private static View card(RecyclerView recycler) {
        // A RecyclerView binds no view holders until its window is measured and laid out. Without
        // this 480 by 800 px pass, findViewHolderForAdapterPosition(0) returns null and the click
        // has nothing to hit.
        View root = recycler.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void listsStoredFavoritesAndDropsAWallpaperUnfavoritedInItsDetail() throws Exception {
        FavoritesRepository repo = FavoritesRepository.getInstance(RuntimeEnvironment.getApplication());
        // Saves two wallpapers with ids 1 and 2, with a 2 ms sleep between the saves. Later the
        // first card is expected to carry id 2, the one saved last.
        for (long id = 1; id <= 2; id++) {
            Wallpaper w = new Wallpaper();
            w.setId(id);
            w.setTitle("壁纸" + id);
            w.setImageUrl("images/wallpaper/" + id + ".png");
            repo.setWallpaperFavorite(w, true);
            Thread.sleep(2);
        }
        CoupleAvatar avatar = new CoupleAvatar();
        avatar.setGroupCode("G03");
        avatar.setTitle("海边情侣头像3");
        repo.setCoupleAvatarFavorite(avatar, true);

        // setup() takes the activity through create, start, resume and visible, so both adapters
        // are filled from the repository before the assertions run. With two wallpapers and one
        // avatar, the empty view must stay GONE.
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertEquals(2, activity.wallpaperAdapter.getItemCount());
        assertEquals(1, activity.avatarAdapter.getItemCount());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // Position 0 is wallpaper 2, so the detail screen is started for a result with that id.
        card(activity.findViewById(R.id.favorites_wallpaper_recycler)).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent detail = shadow.getNextStartedActivityForResult().intent;
        long id = detail.getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1);
        assertEquals(2L, id);

        // Builds the result the detail screen gives when a favorite is turned off: the same id and
        // favorite=false. receiveResult passes it to the activity's result handler, which must
        // drop id 2 from both the backing list and the adapter, so only id 1 is left.
        Intent result = new Intent()
                .putExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, id)
                .putExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_FAVORITE, false);
        shadow.receiveResult(detail, Activity.RESULT_OK, result);
        assertEquals(1, activity.wallpapers.size());
        assertEquals(1L, (long) activity.wallpapers.get(0).getId());
        assertEquals(1, activity.wallpaperAdapter.getItemCount());
    }

    @Test
    public void avatarDialogUnfavoritesRefavoritesAndDownloadsBothImages() {
        // The group code G03 is the key the repository stores the avatar under.
        CoupleAvatar avatar = new CoupleAvatar();
        avatar.setGroupCode("G03");
        avatar.setMaleImageUrl("images/avatar/G03_male.png");
        avatar.setFemaleImageUrl("images/avatar/G03_female.png");
        FavoritesRepository repo = FavoritesRepository.getInstance(RuntimeEnvironment.getApplication());
        repo.setCoupleAvatarFavorite(avatar, true);
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        card(activity.findViewById(R.id.favorites_avatar_recycler)).performClick();
        // The card click shows the dialog through a fragment transaction. Idling the main looper
        // lets that transaction commit, so the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CoupleAvatarDialog")).getDialog();

        // The first click removes G03, which leaves no favorites of either kind, so the empty view
        // appears. The dialog stays open, so a second click on the same button stores G03 again.
        dialog.findViewById(R.id.dialog_favorite_button).performClick();
        assertTrue(repo.getFavoriteCoupleAvatarIds().isEmpty());
        assertEquals(0, activity.avatarAdapter.getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        dialog.findViewById(R.id.dialog_favorite_button).performClick();
        assertEquals(Collections.singleton("G03"), repo.getFavoriteCoupleAvatarIds());

        // One click enqueues two requests. Request 1 fetches the female image path resolved
        // against the backend's api base. Request 0 saves the male image under CoupleAvatars as
        // g03_male.jpg, the lowercased group code plus a .jpg ending. The status line shows
        // starting_download straight away.
        dialog.findViewById(R.id.dialog_download_button).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals("http://backend.example/api/images/avatar/G03_female.png",
                shadowOf(downloads.getRequest(1)).getUri().toString());
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().toString().endsWith("/CoupleAvatars/g03_male.jpg"));
        assertEquals(activity.getString(R.string.starting_download),
                ((TextView) dialog.findViewById(R.id.dialog_status)).getText().toString());
    }
}
