/*
 * Hosts three pages under a bottom navigation bar and switches between them by hiding and showing
 * fragments looked up by tag. The back button exits only on a second press within
 * AppConfig.BACK_PRESS_INTERVAL_MS. A first press, or a press after the interval, only shows a
 * toast. The initial home page is added only on a fresh start, since the fragment manager restores
 * its fragments after recreation.
 */
package com.ixsarix.xyzj;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixsarix.xyzj.fragment.FavoriteFragment;
import com.ixsarix.xyzj.fragment.HomeFragment;
import com.ixsarix.xyzj.fragment.ProfileFragment;

/**
 * 主界面：底部导航切换首页、情侣头像和我的三个页面，连按两次返回键退出
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Fragment tags. showPage finds existing pages by these, so each page exists at most once.
     */
    private static final String TAG_HOME = "home";
    private static final String TAG_AVATAR = "avatar";
    private static final String TAG_PROFILE = "profile";

    public BottomNavigationView bottomNavigation;
    /** Time of the last back press that did not exit, from SystemClock.elapsedRealtime; 0 if none. */
    public long lastBackPressTime = 0L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The menu is inflated in code here, so the item ids come from R.menu.bottom_nav_menu.
        bottomNavigation.inflateMenu(R.menu.bottom_nav_menu);
        bottomNavigation.setOnItemSelectedListener(item -> {
            showPage(item.getItemId());
            // Returning true marks the tapped item as selected in the bar.
            return true;
        });
        // Reselecting the current page keeps it as it is.
        bottomNavigation.setOnItemReselectedListener(item -> { });

        // After recreation the restored fragments keep their hidden or shown state, and adding
        // home again would create a duplicate.
        if (savedInstanceState == null) {
            showPage(R.id.navigation_home);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                long now = SystemClock.elapsedRealtime();
                // lastBackPressTime > 0 makes the very first press only arm the exit. A second
                // press counts only if it comes within the interval after the stored time;
                // otherwise it re-arms with the new time.
                if (lastBackPressTime > 0 && now - lastBackPressTime < AppConfig.BACK_PRESS_INTERVAL_MS) {
                    finish();
                } else {
                    lastBackPressTime = now;
                    Toast.makeText(HomeActivity.this, R.string.home_back_press_exit, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the page of a navigation item. Pages are created once, then hidden and shown, so
     * switching back keeps their loaded content. A hidden page is capped at STARTED and the shown
     * one at RESUMED, so each switch runs the pages' own onPause and onResume.
     */
    private void showPage(int itemId) {
        String tag;
        if (itemId == R.id.navigation_avatar) {
            tag = TAG_AVATAR;
        } else if (itemId == R.id.navigation_profile) {
            tag = TAG_PROFILE;
        } else {
            // Any id other than the avatar and profile items falls back to the home page.
            tag = TAG_HOME;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (String other : new String[]{TAG_HOME, TAG_AVATAR, TAG_PROFILE}) {
            Fragment existing = manager.findFragmentByTag(other);
            // Only visible pages other than the target are hidden and capped, so a page already
            // hidden gets no redundant operations.
            if (existing != null && !other.equals(tag) && !existing.isHidden()) {
                transaction.hide(existing);
                transaction.setMaxLifecycle(existing, Lifecycle.State.STARTED);
            }
        }
        Fragment target = manager.findFragmentByTag(tag);
        if (target == null) {
            target = createPage(tag);
            transaction.add(R.id.fragment_container, target, tag);
        } else {
            transaction.show(target);
        }
        transaction.setMaxLifecycle(target, Lifecycle.State.RESUMED);
        // commitNow applies the transaction at once, so the next findFragmentByTag call sees the
        // page just added.
        transaction.commitNow();
    }

    /**
     * Maps a tag to a new page instance. An unrecognised tag gives the home page.
     */
    private static Fragment createPage(String tag) {
        if (TAG_AVATAR.equals(tag)) {
            return new FavoriteFragment();
        }
        if (TAG_PROFILE.equals(tag)) {
            return new ProfileFragment();
        }
        return new HomeFragment();
    }
}
