/*
 * Shows the first page of one category's wallpapers in a three-column grid and opens a tapped
 * wallpaper in the detail screen. onCreate reads the category id and name from the launching
 * intent, wires the adapter and starts one asynchronous request. The Retrofit callback fills the
 * adapter or shows a toast. onDestroy cancels the pending request, and the failure callback stays
 * quiet for a cancelled call.
 */
package com.ixsarix.xyzj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsarix.xyzj.adapter.WallpaperGridAdapter;
import com.ixsarix.xyzj.api.ApiResponse;
import com.ixsarix.xyzj.api.RetrofitClient;
import com.ixsarix.xyzj.model.TableData;
import com.ixsarix.xyzj.model.Wallpaper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 分类详情：展示某个分类下的壁纸（第一页，最多 30 张）
 */
public class CategoryDetailActivity extends AppCompatActivity {
    /**
     * Intent extra keys that createIntent writes and onCreate reads back.
     */
    public static final String EXTRA_CATEGORY_ID = "extra_category_id";
    public static final String EXTRA_CATEGORY_NAME = "extra_category_name";

    private static final int PAGE_SIZE = 30;

    /**
     * Set in onCreate from the intent; every later request uses this id.
     */
    public long categoryId;
    public String categoryName;
    public WallpaperGridAdapter adapter;
    /**
     * Kept so onDestroy can cancel the request still in flight; each loadWallpapers call replaces
     * it.
     */
    public Call<ApiResponse<TableData<Wallpaper>>> call;

    /**
     * Callers should build the launch intent here so the keys and value types match what onCreate
     * reads.
     */
    public static Intent createIntent(Context context, long categoryId, String name) {
        Intent intent = new Intent(context, CategoryDetailActivity.class);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_CATEGORY_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);

        // The default of -1 makes a missing id fall into the check below, as does 0 or any
        // negative id, so no request is sent for them.
        categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, -1);
        categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        if (categoryId <= 0) {
            Toast.makeText(this, R.string.category_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TextView titleView = findViewById(R.id.category_title);
        // A null or empty name shows the placeholder string instead.
        titleView.setText(TextUtils.isEmpty(categoryName) ? getString(R.string.placeholder_category) : categoryName);

        RecyclerView recycler = findViewById(R.id.category_recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new WallpaperGridAdapter();
        recycler.setAdapter(adapter);
        adapter.setOnWallpaperClickListener(this::openWallpaper);

        loadWallpapers();
    }

    public final void openWallpaper(Wallpaper wallpaper) {
        // A wallpaper without an id opens with 0, which the detail screen rejects itself.
        long id = wallpaper.getId() == null ? 0L : wallpaper.getId();
        startActivity(WallpaperDetailActivity.createIntent(this, id, wallpaper.getTitle(), wallpaper.getImageUrl(), false));
    }

    public final void loadWallpapers() {
        // Always page 1 with PAGE_SIZE rows, so a category never shows more than 30 wallpapers
        // here.
        call = RetrofitClient.getWallpaperService().getCategoryWallpapers(categoryId, 1, PAGE_SIZE);
        call.enqueue(new Callback<ApiResponse<TableData<Wallpaper>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<TableData<Wallpaper>>> c,
                                   @NonNull Response<ApiResponse<TableData<Wallpaper>>> response) {
                ApiResponse<TableData<Wallpaper>> body = response.body();
                // A non-2xx status, an empty body, a body flagged unsuccessful or one without data
                // all count as a failure.
                if (!response.isSuccessful() || body == null || !body.isSuccess() || body.getData() == null) {
                    showLoadFailed();
                    return;
                }
                List<Wallpaper> rows = body.getData().getRows();
                // Null rows give an empty grid. Otherwise a new list is passed, so the adapter
                // never holds the response's own list.
                adapter.submitList(rows == null ? new ArrayList<>() : new ArrayList<>(rows));
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<TableData<Wallpaper>>> c, @NonNull Throwable t) {
                // A call cancelled in onDestroy also ends here; the screen is gone, so stay quiet.
                if (!c.isCanceled()) {
                    showLoadFailed();
                }
            }
        });
    }

    private void showLoadFailed() {
        // The callback can arrive after the user has left, and a toast then is skipped.
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, R.string.category_load_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
    }
}
