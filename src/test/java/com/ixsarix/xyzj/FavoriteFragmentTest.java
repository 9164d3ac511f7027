/*
 * Tests the avatar tab of HomeActivity, a FavoriteFragment, against the TestSupport.Backend rule.
 * setUp selects that tab, finds the visible FavoriteFragment and waits for its first page of 16
 * avatars. The tests cover paging by scroll up to the reported total, a favorite set in the avatar
 * dialog appearing on the home page, and downloads. A download must report only after both images
 * finish and fail if either image fails. Helpers bind detached cards to read titles without a
 * layout, and finish completes a DownloadManager request through a broadcast.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.adapter.CoupleAvatarAdapter;
import com.ixsarix.xyzj.fragment.FavoriteFragment;
import com.ixsarix.xyzj.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {

    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();
    private HomeActivity activity;
    private FavoriteFragment page;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Selecting the tab makes the FavoriteFragment visible; the loop keeps the visible
        // instance.
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_avatar);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FavoriteFragment && fragment.isVisible()) {
                page = (FavoriteFragment) fragment;
            }
        }
        // Waits for both the 16 rows and the loading flag to clear, so the first page has fully
        // arrived.
        TestSupport.await(() -> page.adapter.getItemCount() == 16 && !page.loading);
    }

    /** Binds a detached card for the position, as the list would show it. */
    private static CoupleAvatarAdapter.AvatarViewHolder card(CoupleAvatarAdapter adapter, RecyclerView parent, int position) {
        // Creating and binding outside the RecyclerView needs no layout, so any position can be
        // read, even one that is off screen.
        CoupleAvatarAdapter.AvatarViewHolder holder = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The avatar numbers the cards show, in list order. */
    private static List<Integer> numbers(CoupleAvatarAdapter adapter, RecyclerView parent) {
        return IntStream.range(0, adapter.getItemCount())
                .mapToObj(i -> Integer.parseInt(card(adapter, parent, i).title.getText().toString().replaceAll("\\D", "")))
                .collect(Collectors.toList());
    }

    private List<String> listRequests() {
        // Only avatar list requests are counted; other endpoints the screens call are ignored.
        return server.backend.getRequests().stream().filter(r -> r.contains("avatar/app/list")).collect(Collectors.toList());
    }

    @Test
    public void scrollingLoadsLaterPagesUntilTheTotal() {
        String list = "GET /api/wpCoupleAvatar/avatar/app/list?";
        assertEquals(List.of(list + "pageNum=1&pageSize=16"), listRequests());

        // Scrolling well past the end of the list triggers the next page.
        page.rvFavorites.scrollBy(0, 10_000);
        TestSupport.await(() -> listRequests().size() == 2 && !page.loading);
        assertEquals(List.of(list + "pageNum=1&pageSize=16", list + "pageNum=2&pageSize=16"), listRequests());
        // Twenty avatars in total, 16 from page 1 and 4 from page 2, listed in order.
        assertEquals(IntStream.rangeClosed(1, 20).boxed().collect(Collectors.toList()), numbers(page.adapter, page.rvFavorites));

        // With 20 of 20 rows loaded hasMore is false, so neither another scroll nor a direct
        // loadCoupleAvatars(false) sends a third request.
        assertFalse(page.hasMore);
        page.rvFavorites.scrollBy(0, 10_000);
        page.loadCoupleAvatars(false);
        // Runs pending main-thread tasks, so any new request would already have been sent before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listRequests().size());
    }

    @Test
    public void favoriteOnTheAvatarPageShowsOnTheHomePage() {
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        TestSupport.await(() -> home.avatarAdapter.getItemCount() == 8);
        // Home recommends 8 of the 20 avatars at random; at least 4 of them are among the 16 shown here.
        int number = numbers(home.avatarAdapter, home.avatarRecycler).stream().filter(n -> n <= 16).findFirst().get();
        // Avatar n is at position n-1 on this page, because the page lists avatars 1 to 16 in
        // order.
        card(page.adapter, page.rvFavorites, number - 1).itemView.performClick();
        TestSupport.await(() -> page.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog") != null);
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog");
        // Turns the favorite on, then closes the dialog at once.
        dialog.getDialog().findViewById(R.id.dialog_favorite_button).performClick();
        dialog.dismissNow();

        // Switching back to the home tab and idling the looper lets the home page pick up the
        // change.
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        // Favorites are kept by group code, which for avatar n is G followed by n in two digits;
        // for example, 7 gives "G07".
        assertEquals(Collections.singleton(String.format("G%02d", number)), home.favoriteIds);
        int position = numbers(home.avatarAdapter, home.avatarRecycler).indexOf(number);
        card(home.avatarAdapter, home.avatarRecycler, position).itemView.performClick();
        TestSupport.await(() -> home.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog") != null);
        dialog = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog");
        // The home dialog offers unfavorite, so it opened already marked as a favorite.
        assertEquals(activity.getString(R.string.unfavorite),
                ((TextView) dialog.getDialog().findViewById(R.id.dialog_favorite_button)).getText().toString());
    }

    @Test
    public void downloadReportsAfterBothImagesAndFailsIfOneFails() {
        // A real layout gives view holders, so the click goes through the page's own click
        // handling.
        page.rvFavorites.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.rvFavorites.layout(0, 0, 480, 800);
        page.rvFavorites.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.await(() -> page.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog") != null);
        DialogFragment dialog = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("CoupleAvatarDialog");
        TextView status = dialog.getDialog().findViewById(R.id.dialog_status);
        View download = dialog.getDialog().findViewById(R.id.dialog_download_button);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        download.performClick();
        // One click enqueues two requests, one for each image.
        assertEquals(2, shadowOf(manager).getRequestCount());
        // The download button stays disabled until both requests finish.
        assertFalse(download.isEnabled());
        // After only the first request succeeds, the status still shows the starting message.
        finish(manager, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(activity.getString(R.string.starting_download), status.getText().toString());
        finish(manager, 1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(activity.getString(R.string.download_finished), status.getText().toString());

        download.performClick();
        // The second click enqueues requests 2 and 3; one failure makes the result failed even
        // though the other request succeeded.
        finish(manager, 2, DownloadManager.STATUS_SUCCESSFUL);
        finish(manager, 3, DownloadManager.STATUS_FAILED);
        assertEquals(activity.getString(R.string.download_failed), status.getText().toString());

        // An interstitial that finishes loading after the user left the screen is not shown.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Fires the interstitial's load callback after the page is removed; the test passes only
        // if nothing throws.
        page.interstitialAdManager.listener.onAdLoaded();
    }

    private void finish(DownloadManager manager, long id, int state) {
        // Request ids count up from 0 in enqueue order, which is why the calls above pass 0 to 3.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        request.setStatus(state);
        // Sends the completion broadcast for that id; idling the main looper delivers it and runs
        // the resulting updates.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
