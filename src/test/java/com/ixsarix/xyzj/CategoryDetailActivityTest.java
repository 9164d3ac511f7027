/*
 * Opens the category detail screen for category 2 against the TestSupport.Backend rule and checks
 * the title, the four wallpapers listed in order, and the tap on one. The tap must open
 * WallpaperDetailActivity with that wallpaper's id and image path as extras.
 */
package com.ixsarix.xyzj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryDetailActivityTest {

    @Rule
    public final TestSupport.Backend server = new TestSupport.Backend();

    @Test
    public void listsOnlyItsCategoryAndOpensTheTappedWallpaper() {
        Intent intent = CategoryDetailActivity.createIntent(RuntimeEnvironment.getApplication(), 2, "星空");
        CategoryDetailActivity activity = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
        assertEquals("星空", ((TextView) activity.findViewById(R.id.category_title)).getText().toString());
        // Results arrive asynchronously, so the test waits until the adapter holds four items
        // before reading cards.
        TestSupport.await(() -> activity.adapter.getItemCount() == 4);

        RecyclerView recycler = activity.findViewById(R.id.category_recycler);
        View root = recycler.getRootView();
        // Measuring and laying out the root at 480x1600 creates the view holders; without a
        // layout, findViewHolderForAdapterPosition can return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            View card = recycler.findViewHolderForAdapterPosition(i).itemView;
            titles.append(((TextView) card.findViewById(R.id.wallpaper_title)).getText()).append(' ');
        }
        // Each card's title is appended with a trailing space, then trimmed, giving the expected
        // titles in adapter order.
        assertEquals("壁纸5 壁纸6 壁纸7 壁纸8", titles.toString().trim());

        // Position 1 is the second card, the wallpaper whose id and image path are checked below.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(6L, detail.getLongExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_ID, -1));
        // The image extra is compared as the relative path.
        assertEquals("images/wallpaper/6.png", detail.getStringExtra(WallpaperDetailActivity.EXTRA_WALLPAPER_IMAGE));
    }
}
