/*
 * Checks the profile tab of HomeActivity and the screens it opens, with StubBackend running for
 * every test. openProfile selects the profile item in the bottom navigation, finds the fragment
 * tagged profile, and lays the window out tall enough to bind all five menu rows. The other tests
 * open the privacy screen with and without a url extra, clear Glide's disk cache from settings,
 * and send feedback that the backend records.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.fragment.ProfileFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();

    private ProfileFragment openProfile(HomeActivity home) {
        // At 1600 px the layout is tall enough for row index 4 to get a holder; otherwise its
        // click below would fail on a null holder.
        home.bottomNavigation.setSelectedItemId(R.id.navigation_profile);
        ProfileFragment profile = (ProfileFragment) home.getSupportFragmentManager().findFragmentByTag("profile");
        View root = profile.requireView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return profile;
    }

    @Test
    public void profileShowsUserAndMenuRowsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = openProfile(home);
        assertEquals("HI! 下午好", profile.tvNickname.getText().toString());
        assertEquals(5, profile.menuAdapter.getItemCount());

        // Rows 0 to 3 each start one screen, in this order. Row 4 starts nothing and shows a
        // version toast instead.
        Class<?>[] screens = {SettingsActivity.class, FavoritesActivity.class, FeedbackActivity.class, PrivacyPolicyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            profile.rvMenu.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        profile.rvMenu.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("当前版本: 1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyLinksOpenThePrivacyScreenOnTheirPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProfileFragment profile = openProfile(home);
        profile.tvAgreement.performClick();
        Intent agreement = shadowOf(home).getNextStartedActivity();
        // The agreement link passes its page in the extra_url extra. The privacy link's intent
        // then builds PrivacyPolicyActivity, which must load that url and show the privacy title.
        assertEquals("http://app.example/api/privacy/user-agreement.html", agreement.getStringExtra("extra_url"));
        profile.tvPrivacy.performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();

        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        assertEquals("http://app.example/api/privacy/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(home.getString(R.string.privacy_policy_title),
                ((TextView) page.findViewById(R.id.privacy_title)).getText().toString());

        // Built without the extra, the page falls back to DEFAULT_PRIVACY_URL.
        page = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(AppConfig.DEFAULT_PRIVACY_URL, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void clearingTheCacheEmptiesGlidesDiskCache() throws Exception {
        // Puts a file in Glide's photo cache directory, then waits for the confirmation toast
        // before listing it. A null listing, meaning the directory is gone, also counts as empty.
        File cacheDir = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        assertTrue(new File(cacheDir, "stale.0").createNewFile());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.clear_cache_button).performClick();
        TestSupport.await(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
        String[] left = cacheDir.list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void feedbackSendsOnlyNonEmptyText() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.feedback_input);
        // Whitespace-only text is refused with a toast. Expecting exactly one wpFeedback request
        // at the end proves the blank attempt sent nothing.
        input.setText("   ");
        activity.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        input.setText("希望多一些星空壁纸");
        activity.findViewById(R.id.feedback_send_button).performClick();
        TextView result = activity.findViewById(R.id.feedback_result);
        TestSupport.await(() -> result.getText().length() > 0);
        assertEquals("感谢您的反馈", result.getText().toString());
        assertEquals(Collections.singletonList("希望多一些星空壁纸"), server.backend.getFeedback());
        assertEquals(1, server.backend.getRequests().stream().filter(r -> r.contains("wpFeedback")).count());
    }
}
