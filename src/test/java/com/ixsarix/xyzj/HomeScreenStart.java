/*
 * Prints what the home screen shows instead of asserting anything. It starts StubBackend, builds
 * HomeActivity, finds the HomeFragment, and waits until banners, wallpapers, avatars and
 * categories are all non-empty. It then prints the banner and wallpaper titles, read by binding
 * each item outside the list, plus the category labels and the avatar count. The finally block
 * stops the backend and resets the singletons even when the wait fails.
 */
package com.ixsarix.xyzj;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubbackend.StubBackend;

/**
 * The start (README: mvn -q test -Pstart): the backend stand-in on 127.0.0.1, HomeActivity under
 * Robolectric, and what the home screen shows once the network answers have arrived. Not part of
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenStart {

    @Test
    public void showHomeScreen() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        try {
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeFragment home = null;
            // Checks every fragment, so the last HomeFragment found wins. If none is found, home
            // stays null and the wait fails on its first check.
            for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomeFragment) {
                    home = (HomeFragment) fragment;
                }
            }
            // The lambda passed to await needs an effectively final variable, so the result is
            // copied into shown.
            HomeFragment shown = home;
            TestSupport.await(() -> shown.bannerAdapter.getItemCount() > 0
                    && shown.wallpaperAdapter.getItemCount() > 0
                    && shown.avatarAdapter.getItemCount() > 0
                    && !shown.categories.isEmpty());

            System.out.println("== 首页 (home screen) ==");
            System.out.println("banners: " + titles(shown.bannerAdapter, R.id.banner_title));
            List<String> labels = new ArrayList<>();
            for (TextView label : shown.categoryLabels) {
                labels.add(label.getText().toString());
            }
            System.out.println("hot categories: " + labels);
            System.out.println("recommended wallpapers: " + titles(shown.wallpaperAdapter, R.id.wallpaper_title));
            System.out.println("couple avatars: " + shown.avatarAdapter.getItemCount());
            // Takes the activity through pause, stop and destroy while the backend is still
            // running. The backend is only stopped in the finally block.
            controller.pause().stop().destroy();
        } finally {
            backend.stop();
            TestSupport.reset();
        }
    }

    /** Binds each item as the list would and reads the title it shows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> titles(RecyclerView.Adapter adapter, int titleId) {
        // The FrameLayout only serves as the parent for inflating each item. createViewHolder and
        // bindViewHolder run the adapter for each position as a list would, with a new holder
        // every time.
        List<String> titles = new ArrayList<>();
        FrameLayout parent = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(titleId)).getText().toString());
        }
        return titles;
    }
}
