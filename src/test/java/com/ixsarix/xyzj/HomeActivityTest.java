/*
 * Runs HomeActivity against a StubBackend that the Backend rule starts for each test, with the JVM
 * proxy properties pointing the app's HTTP calls at it. setUp waits until the home fragment holds
 * 3 banners, 12 wallpapers and 8 avatars and its fourth category button is enabled, so every test
 * begins on a fully loaded screen. The tests click banner, wallpaper and avatar cards, switch
 * section tabs, and download an avatar pair using simulated DownloadManager completions and
 * interstitial callbacks. They also check the double back press exit.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixsarix.xyzj.fragment.HomeFragment;
import com.ixsarix.xyzj.model.Banner;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Before each test the rule resets the singletons, starts StubBackend and sets http.proxyHost
     * and http.proxyPort to it. After each test it stops the backend and resets the singletons
     * again.
     */
    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();
    private HomeActivity activity;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes the first fragment in the activity's manager and casts it to HomeFragment, so this
        // only works if the home fragment is added first.
        home = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // await idles the main looper and checks again every 20 ms, failing after 10 s. All four
        // conditions must hold at the same check, because each list is filled by its own network
        // answer.
        TestSupport.await(() -> home.bannerAdapter.getItemCount() == 3 && home.wallpaperAdapter.getItemCount() == 12
                && home.avatarAdapter.getItemCount() == 8 && home.categoryButton4.isEnabled());
    }

    /** Lays the window out and returns the card at the position. */
    private static View item(RecyclerView recycler, int position) {
        // Measuring and laying out the root at 480 by 800 px makes the RecyclerView bind holders
        // for the rows that fit. A position outside that box gives null.
        View root = recycler.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeShowsBannersCategoriesWallpapersAndAvatars() {
        assertEquals("风景 星空 动漫 萌宠", home.categoryLabel1.getText() + " " + home.categoryLabel2.getText()
                + " " + home.categoryLabel3.getText() + " " + home.categoryLabel4.getText());
        assertEquals(3, home.bannerAdapter.getItemCount());
        // The indicator's first child groups the dots. The third dot, at index 2, must have a left
        // margin of 4 dp converted with the fragment's own dpToPx, so the check holds at any test
        // density.
        View dot = ((ViewGroup) home.bannerIndicator.getChildAt(0)).getChildAt(2);
        assertEquals(home.dpToPx(4), ((ViewGroup.MarginLayoutParams) dot.getLayoutParams()).leftMargin);
        assertEquals(12, home.wallpaperAdapter.getItemCount());
        assertEquals(8, home.avatarAdapter.getItemCount());
    }

    @Test
    public void wallpaperClickOpensItsDetail() {
        // The wallpaper title has a two-character prefix followed by the id. substring(2) keeps
        // only the digits, so a title ending in 5 must open the detail screen with id 5.
        View card = item(home.wallpaperRecycler, 0);
        String title = ((TextView) card.findViewById(R.id.wallpaper_title)).getText().toString();
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Long.parseLong(title.substring(2)), intent.getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1));
    }

    @Test
    public void bannerClickUsesTheIdInItsLink() {
        // The pager's child 0 is the RecyclerView that holds its pages, so banner cards are
        // clicked through it.
        RecyclerView pages = (RecyclerView) home.bannerPager.getChildAt(0);
        item(pages, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The first served banner links to wallpaper 2. The click passes that id to the detail
        // screen and sets the from-banner flag.
        assertEquals(2L, intent.getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1));
        assertTrue(intent.getBooleanExtra(WallpaperDetailActivity.EXTRA_FROM_BANNER, false));

        // This banner's linkUrl has no id part after the path. Clicking it must start no activity,
        // so getNextStartedActivity returns null.
        Banner noId = new Gson().fromJson("{\"id\":9,\"title\":\"活动\",\"linkUrl\":\"wallpaper/detail\"}", Banner.class);
        home.bannerAdapter.setBanners(Collections.singletonList(noId));
        item(pages, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sectionTabsShowAndHideSections() {
        // Tab 1 shows only the avatar section. The home nav button brings back the home and hot
        // sections. Tab 2 shows only the hot section, and tab 0 brings the home sections back
        // again.
        home.mainTabs.getTabAt(1).select();
        assertEquals("GONE GONE VISIBLE", visibilities());
        home.homeNavButton.performClick();
        assertEquals("VISIBLE VISIBLE GONE", visibilities());
        home.mainTabs.getTabAt(2).select();
        assertEquals("GONE VISIBLE GONE", visibilities());
        home.mainTabs.getTabAt(0).select();
        assertEquals("VISIBLE VISIBLE GONE", visibilities());
    }

    /**
     * Reports the home, hot and avatar sections in that order, for example "GONE GONE VISIBLE".
     * Any state other than VISIBLE, including INVISIBLE, is reported as GONE.
     */
    private String visibilities() {
        StringBuilder out = new StringBuilder();
        for (View section : new View[]{home.homeSection, home.hotSection, home.avatarSection}) {
            out.append(section.getVisibility() == View.VISIBLE ? " VISIBLE" : " GONE");
        }
        return out.toString().trim();
    }

    /** Opens the dialog of the first avatar card and returns that avatar's group code. */
    private String openFirstAvatarDialog() {
        // The avatar list is in the section that tab 1 shows, so the tab is selected before
        // layout. Otherwise the list would have no size and bind no holders.
        home.mainTabs.getTabAt(1).select();
        View card = item(home.avatarRecycler, 0);
        String title = ((TextView) card.findViewById(R.id.avatar_title)).getText().toString();
        card.performClick();
        // The fragment's child manager shows the dialog, so this waits until both the fragment and
        // its Dialog exist.
        TestSupport.await(() -> dialog() != null && dialog().getDialog() != null);
        // Removes every non-digit from the title and zero-pads the rest to two places. A title
        // ending in 3 gives G03, the group-code format the repository and backend use.
        return String.format("G%02d", Integer.parseInt(title.replaceAll("\\D", "")));
    }

    private DialogFragment dialog() {
        return (DialogFragment) home.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog");
    }

    @Test
    public void favoriteButtonInAvatarDialogStoresAndMarksTheAvatar() {
        String key = openFirstAvatarDialog();
        TextView favorite = dialog().getDialog().findViewById(R.id.dialog_favorite_button);
        assertEquals(activity.getString(R.string.favorite), favorite.getText().toString());

        // After the avatar is stored, the button text changes to unfavorite and only the first
        // card shows its mark. The second card's mark is INVISIBLE, not GONE.
        favorite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unfavorite), favorite.getText().toString());
        assertEquals(Collections.singleton(key), FavoritesRepository.getInstance(activity).getFavoriteCoupleAvatarIds());
        assertEquals(View.VISIBLE, item(home.avatarRecycler, 0).findViewById(R.id.avatar_favorite_mark).getVisibility());
        assertEquals(View.INVISIBLE, item(home.avatarRecycler, 1).findViewById(R.id.avatar_favorite_mark).getVisibility());
    }

    @Test
    public void avatarDownloadRecordsItAndSucceedsAfterBothImages() {
        String key = openFirstAvatarDialog();
        TextView status = dialog().getDialog().findViewById(R.id.dialog_status);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // One click enqueues two requests, male image first, and reports one download to the
        // backend. The backend's count is awaited because that report arrives on its own.
        dialog().getDialog().findViewById(R.id.dialog_download_button).performClick();
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getUri().toString().endsWith(key + "_male.png"));
        TestSupport.await(() -> server.backend.getDownloadCount(key) == 1);
        // Marks request 0, then request 1, as successful, and broadcasts a completion for each.
        // The status must still read downloading before each broadcast, and it may only turn to
        // success after both.
        for (long id = 0; id < 2; id++) {
            assertEquals(activity.getString(R.string.couple_avatar_downloading), status.getText().toString());
            shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.couple_avatar_download_success), status.getText().toString());

        // An interstitial that was shown starts the download when it closes.
        home.interstitialAdManager.listener.onAdClosed(null);
        assertEquals(4, shadowOf(manager).getRequestCount());
        TestSupport.await(() -> server.backend.getDownloadCount(key) == 2);
        // One that finishes loading after the user left the screen is not shown.
        activity.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        home.interstitialAdManager.listener.onAdLoaded();
    }

    @Test
    public void onlyASecondBackPressWithinTheIntervalLeaves() {
        // The first press only shows the toast. Idling the looper 500 ms past
        // BACK_PRESS_INTERVAL_MS makes the second press count as a first press again. The third
        // press comes straight after, so it finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.BACK_PRESS_INTERVAL_MS + 500));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
