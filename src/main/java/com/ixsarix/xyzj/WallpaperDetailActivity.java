/*
 * Shows one wallpaper from intent extras and lets the user favorite it, download it after a
 * rewarded video ad, or apply it to the home screen, the lock screen or both. onCreate validates
 * the extras and resolves the image URL once into resolvedImageUrl, which the download and
 * set-wallpaper paths both require. A download goes from startDownload to the ad, then onAdClosed
 * checks the rewarded flag that onReward set, then downloadWallpaper checks permission and calls
 * saveWallpaper; a permission grant re-enters saveWallpaper from onRequestPermissionsResult.
 * Applying runs on a single-thread executor that fetches the file through Glide, buffers it and
 * hands it to WallpaperManager, posting toasts back to the UI thread. Favorite toggles are written
 * to FavoritesRepository at once, and finish reports the final state to the caller only when it
 * differs from the state read at start.
 */
package com.ixsarix.xyzj;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.bumptech.glide.Glide;
import com.ixsarix.xyzj.model.Wallpaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ads.adapter.RewardVideoAdManager;
import app.core.AdLogger;
import app.core.ImageDownloader;
import app.core.UrlUtils;

import com.bumptech.glide.request.FutureTarget;
import com.ixsarix.xyzj.storage.db.FavoritesRepository;

public class WallpaperDetailActivity extends AppCompatActivity {
    public static final String EXTRA_WALLPAPER_ID = "extra_wallpaper_id";
    public static final String EXTRA_WALLPAPER_TITLE = "extra_wallpaper_title";
    public static final String EXTRA_WALLPAPER_IMAGE = "extra_wallpaper_image";
    public static final String EXTRA_WALLPAPER_FAVORITE = "extra_wallpaper_favorite";
    public static final String EXTRA_FROM_BANNER = "extra_from_banner";

    /**
     * Request code that onRequestPermissionsResult matches so it acts only on the storage request
     * made by requestStoragePermission.
     */
    private static final int RC_STORAGE_PERM = 1001;

    /**
     * Replaced by a fresh manager on each initRewardAd call, including after every close, and set
     * to null in onDestroy so later null checks see no ad.
     */
    public RewardVideoAdManager rewardAd;
    /**
     * One worker thread, so wallpaper applications run one at a time in the order they were
     * submitted; shut down in onDestroy.
     */
    public ExecutorService executor;

    public long wallpaperId;
    public String wallpaperTitle;
    public String imageUrl;
    /**
     * Stays null when the image extra is missing or blank; startDownload and
     * showSetWallpaperDialog both stop early with a toast in that case.
     */
    public String resolvedImageUrl;
    public boolean fromBanner;
    public boolean favorite;
    /**
     * Favorite state at open; favoriteChanged is computed against it, so toggling twice leaves
     * nothing to report back.
     */
    public boolean originalFavorite;
    public boolean favoriteChanged = false;
    /**
     * Set only by onReward, then read and cleared in onAdClosed, so one reward unlocks one
     * download.
     */
    public boolean rewarded = false;

    public FavoritesRepository favoriteStore;
    public AppCompatButton favoriteButton;

    /**
     * No favorite flag is passed in; the favorite state is read from FavoritesRepository in onCreate.
     */
    public static Intent createIntent(Context context, long wallpaperId, String title, String imageUrl, boolean fromBanner) {
        Intent intent = new Intent(context, WallpaperDetailActivity.class);
        intent.putExtra(EXTRA_WALLPAPER_ID, wallpaperId);
        intent.putExtra(EXTRA_WALLPAPER_TITLE, title);
        intent.putExtra(EXTRA_WALLPAPER_IMAGE, imageUrl);
        intent.putExtra(EXTRA_FROM_BANNER, fromBanner);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_detail);
        // Lays the content out behind the system bars, which is why the bottom bar gets inset
        // padding further down.
        enableEdgeToEdge();

        executor = Executors.newSingleThreadExecutor();
        favoriteStore = FavoritesRepository.getInstance(this);

        ImageView imageView = findViewById(R.id.wallpaper_image);
        TextView titleView = findViewById(R.id.wallpaper_title);
        favoriteButton = findViewById(R.id.favorite_button);
        View downloadButton = findViewById(R.id.download_button);
        View setWallpaperButton = findViewById(R.id.set_wallpaper_button);
        View bottomContainer = findViewById(R.id.bottom_bar);

        Intent intent = getIntent();
        // The -1 default makes a missing id fail the check below.
        wallpaperId = intent.getLongExtra(EXTRA_WALLPAPER_ID, -1);
        wallpaperTitle = intent.getStringExtra(EXTRA_WALLPAPER_TITLE);
        imageUrl = intent.getStringExtra(EXTRA_WALLPAPER_IMAGE);
        fromBanner = intent.getBooleanExtra(EXTRA_FROM_BANNER, false);

        // Returning here skips the ad preload and every click listener; the overridden finish sets
        // no result because favoriteChanged is still false.
        if (wallpaperId <= 0) {
            Toast.makeText(this, "壁纸ID无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (wallpaperTitle == null || wallpaperTitle.trim().isEmpty()) {
            wallpaperTitle = getString(R.string.default_wallpaper_title);
        }
        titleView.setText(wallpaperTitle);

        // A null or blank URL leaves resolvedImageUrl null, which selects the placeholder image
        // below.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            resolvedImageUrl = UrlUtils.resolveUrl(imageUrl);
        }
        if (resolvedImageUrl != null) {
            Glide.with(this)
                    .load(resolvedImageUrl)
                    .centerCrop()
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.wallpaper_placeholder);
        }

        // Banner entries never show the button; toggleFavorite also rejects fromBanner, so
        // favorite state is neither read nor written for them.
        if (fromBanner) {
            favoriteButton.setVisibility(View.GONE);
        } else {
            favorite = favoriteStore.isWallpaperFavorite(wallpaperId);
            originalFavorite = favorite;
            updateFavoriteView();
        }

        // Captured once before the listener, so each insets dispatch adds the bar height to the
        // layout's own padding instead of adding to the previous result; e.g. base 16 px plus a 48
        // px nav bar gives 64 px on every pass.
        final int baseBottomPadding = bottomContainer.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(bottomContainer, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    baseBottomPadding + systemBars.bottom
            );
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });

        favoriteButton.setOnClickListener(v -> toggleFavorite());
        downloadButton.setOnClickListener(v -> startDownload());
        setWallpaperButton.setOnClickListener(v -> showSetWallpaperDialog());

        // Loaded up front so an ad can already be ready when the user taps download.
        initRewardAd();
    }

    /**
     * 获取处理后的文件名
     */
    public final String getFileName() {
        // The title is preferred; since onCreate replaces a blank title with the default string,
        // the id-based name is used only when wallpaperTitle is empty.
        String fileName = !TextUtils.isEmpty(wallpaperTitle) ? wallpaperTitle :
                (wallpaperId > 0 ? "wallpaper_" + wallpaperId : "wallpaper");
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore; e.g. "Blue Sky 2" becomes "Blue_Sky_2", and a title of three non-ASCII
        // characters becomes "___".
        fileName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
        // The match is case-sensitive, so "a.JPG" becomes "a.JPG.jpg", while "photo" becomes
        // "photo.jpg".
        if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png")) {
            fileName += ".jpg";
        }
        return fileName;
    }

    /**
     * 构建 Wallpaper 对象（用于收藏）
     */
    public final Wallpaper buildWallpaper() {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setId(wallpaperId);
        wallpaper.setTitle(wallpaperTitle);
        wallpaper.setImageUrl(imageUrl);
        // The same raw, unresolved URL is stored as both thumbnail and full image.
        wallpaper.setThumbnailUrl(imageUrl);
        return wallpaper;
    }

    /**
     * 启动下载流程（先展示广告，无广告直接下载）
     */
    public final void startDownload() {
        if (resolvedImageUrl == null) {
            Toast.makeText(this, "暂无可下载的图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // When the ad is shown, the download does not start here; it continues from onAdClosed and
        // only if onReward fired first.
        if (rewardAd != null && rewardAd.isReady()) {
            AdLogger.info("WallpaperDetail", "展示激励视频广告");
            rewardAd.show(this);
        } else {
            AdLogger.warn("WallpaperDetail", "激励视频广告未准备好，直接下载");
            downloadWallpaper();
        }
    }

    /**
     * 检查当前是否拥有存储权限
     * Android 10+ (API 29) 无需运行时存储权限
     */
    public final boolean hasStoragePermission() {
        // From API 29 it returns true without checking, so downloadWallpaper goes straight to
        // saveWallpaper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查设备是否支持设置壁纸、是否被用户允许，以及对应位置是否有权限
     */
    public final boolean canSetWallpaper(int target) {
        // Called on the executor thread, hence every failure toast is posted through
        // runOnUiThread.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        if (!wallpaperManager.isWallpaperSupported()) {
            runOnUiThread(() -> Toast.makeText(this, "设备不支持设置壁纸", Toast.LENGTH_SHORT).show());
            return false;
        }

        if (!wallpaperManager.isSetWallpaperAllowed()) {
            runOnUiThread(() -> Toast.makeText(this, "当前用户无权设置壁纸", Toast.LENGTH_SHORT).show());
            return false;
        }

        if ((target & WallpaperManager.FLAG_LOCK) != 0) {
            if (!wallpaperManager.isSetWallpaperAllowed()) {
                runOnUiThread(() -> Toast.makeText(this, "无法设置锁屏壁纸", Toast.LENGTH_SHORT).show());
                return false;
            }
        }

        return true;
    }

    /**
     * 初始化激励视频广告（预加载）
     */
    public final void initRewardAd() {
        rewardAd = new RewardVideoAdManager();
        // The listener callbacks drive the download: a close after a reward, or an ad that is not
        // ready, leads to downloadWallpaper.
        rewardAd.load(this, "your_reward_video_placement_id", new RewardVideoAdManager.RewardVideoListener() {
            @Override
            public void onAdLoaded() {
                AdLogger.info("WallpaperDetail", "激励视频广告加载成功");
            }

            @Override
            public void onAdLoadFailed(AdError error) {
                AdLogger.error("WallpaperDetail", "激励视频广告加载失败: " + error.getFullErrorInfo());
            }

            @Override
            public void onAdVideoStart(ATAdInfo entity) {
                AdLogger.info("WallpaperDetail", "激励视频广告开始播放");
            }

            @Override
            public void onAdPlayEnd(ATAdInfo entity) {
                AdLogger.info("WallpaperDetail", "激励视频广告播放结束");
            }

            @Override
            public void onAdPlayFailed(AdError error, ATAdInfo entity) {
                AdLogger.error("WallpaperDetail", "激励视频广告播放失败: " + error.getFullErrorInfo());
                // A failed playback only logs and toasts; no download starts and the rewarded flag
                // is left as it is.
                Toast.makeText(WallpaperDetailActivity.this, "广告播放失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdClosed(ATAdInfo entity) {
                AdLogger.info("WallpaperDetail", "激励视频广告关闭");
                // rewarded 由 onReward 回调设置，此处读取并重置
                if (rewarded) {
                    downloadWallpaper();
                } else {
                    Toast.makeText(WallpaperDetailActivity.this, "请观看完整视频才能下载", Toast.LENGTH_LONG).show();
                }
                // Cleared whether or not the download started, so the next ad must grant its own
                // reward.
                rewarded = false;
                // 预加载下一条广告，供下次下载使用
                initRewardAd();
            }

            @Override
            public void onAdClick(ATAdInfo entity) {
                AdLogger.info("WallpaperDetail", "激励视频广告点击");
            }

            @Override
            public void onReward(ATAdInfo entity) {
                AdLogger.info("WallpaperDetail", "激励视频广告完成，用户获得奖励");
                rewarded = true;
            }

            @Override
            public void onAdNotReady() {
                AdLogger.warn("WallpaperDetail", "激励视频广告未准备好，直接允许下载");
                Toast.makeText(WallpaperDetailActivity.this, "广告未准备好，直接下载", Toast.LENGTH_SHORT).show();
                // With no ad to show, the download goes ahead without any reward.
                downloadWallpaper();
            }
        });
    }

    /**
     * 执行下载操作
     * Android 10+ 无需存储权限，直接调用 saveWallpaper()；
     * Android 9- 需检查 WRITE_EXTERNAL_STORAGE 权限
     */
    public final void downloadWallpaper() {
        // On the permission-request path the save resumes from onRequestPermissionsResult, not
        // here.
        if (hasStoragePermission()) {
            saveWallpaper();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * 请求存储权限（仅 Android 9 及以下需要）
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 不需要存储权限
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_STORAGE_PERM);
    }

    public final void enableEdgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public final void showSetWallpaperDialog() {
        if (resolvedImageUrl == null) {
            Toast.makeText(this, "暂无可设置的图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Order matters: the click handler maps index 0, 1 and 2 to home, lock and both.
        CharSequence[] options = {"设为主屏", "设为锁屏", "主屏+锁屏"};

        // getView runs for each row, including recycled views, so every row's text1 is recolored
        // to dialog_text.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(WallpaperDetailActivity.this, R.color.dialog_text));
                }
                return view;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("设置壁纸")
                .setAdapter(adapter, (d, which) -> {
                    // Home screen is the default if the index matches none of the three cases.
                    int targetFlag = WallpaperManager.FLAG_SYSTEM;
                    if (which == 0) {
                        targetFlag = WallpaperManager.FLAG_SYSTEM;
                    } else if (which == 1) {
                        targetFlag = WallpaperManager.FLAG_LOCK;
                    } else if (which == 2) {
                        // Both bits set; applyWallpaper then writes home and lock in two separate
                        // setStream calls.
                        targetFlag = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
                    }
                    applyWallpaper(targetFlag);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The dialog builds its window, title and buttons when shown, so the styling lookups come
        // after show(); the null checks cover lookups that find nothing.
        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        }

        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(this, R.color.dialog_text));
        }

        TextView cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTextColor(ContextCompat.getColor(this, R.color.dialog_text));
        }
    }

    public final void saveWallpaper() {
        String fileName = getFileName();
        // Queues the download under a "Wallpapers" folder name and returns without waiting for it.
        ImageDownloader.enqueueImage(this, resolvedImageUrl, fileName, "Wallpapers");
    }

    public final void toggleFavorite() {
        // Banner entries, a missing repository or an invalid id make the toggle a no-op.
        if (fromBanner || favoriteStore == null || wallpaperId <= 0) {
            return;
        }
        Wallpaper wallpaper = buildWallpaper();
        boolean newFavorite = !favorite;
        // The repository is written before the in-memory flag flips, using the inverted value.
        favoriteStore.setWallpaperFavorite(wallpaper, newFavorite);
        favorite = newFavorite;
        // Example: opened as favorite (true), one toggle gives false and changed true; a second
        // toggle gives true and changed false.
        favoriteChanged = (favorite != originalFavorite);
        updateFavoriteView();
        Toast.makeText(this, favorite ? R.string.favorite_added : R.string.unfavorite, Toast.LENGTH_SHORT).show();
    }

    public final void updateFavoriteView() {
        if (favoriteButton == null) {
            return;
        }
        // The label names the action a tap would take, so a favorite shows the unfavorite text.
        favoriteButton.setText(favorite ? R.string.unfavorite : R.string.favorite);
        favoriteButton.setSelected(favorite);
    }

    @Override
    public void finish() {
        // Without a change no result is set, so the caller gets the default canceled result.
        if (!fromBanner && favoriteChanged) {
            Intent result = new Intent();
            result.putExtra(EXTRA_WALLPAPER_ID, wallpaperId);
            result.putExtra(EXTRA_WALLPAPER_FAVORITE, favorite);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdownNow interrupts a running apply task; its blocking Glide get then throws
            // InterruptedException, which the task catches.
            executor.shutdownNow();
        }
        if (rewardAd != null) {
            rewardAd.reset();
            rewardAd = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_STORAGE_PERM) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveWallpaper();
            } else {
                Toast.makeText(this, "存储权限被拒绝，无法下载", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void applyWallpaper(final int target) {
        // Runs off the main thread because Glide's blocking future get and WallpaperManager's
        // stream writes must not block the UI.
        executor.execute(() -> {
            if (!canSetWallpaper(target)) return;
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            FutureTarget<File> futureTarget = null;
            try {
                // asFile makes Glide download into its cache and return the cached file through
                // the future.
                futureTarget = Glide.with(getApplicationContext()).asFile()
                        .load(resolvedImageUrl)
                        .submit();
                File image = futureTarget.get();

                if (image == null || !image.exists()) {
                    runOnUiThread(() -> Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show());
                    return;
                }

                // The dialog passes only FLAG values; a target of -1 selects home only and the
                // flag-less setStream call below.
                boolean setHome = target == -1 || (target & WallpaperManager.FLAG_SYSTEM) != 0;
                boolean setLock = (target & WallpaperManager.FLAG_LOCK) != 0;

                // The whole file is read into memory so the same bytes can feed two fresh streams,
                // one for home and one for lock.
                byte[] bitmapData;
                try (FileInputStream fis = new FileInputStream(image)) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = fis.read(chunk)) != -1) {
                            bos.write(chunk, 0, bytesRead);
                        }
                        bitmapData = bos.toByteArray();
                    }
                }

                if (bitmapData == null || bitmapData.length == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "图片解析失败", Toast.LENGTH_SHORT).show());
                    return;
                }

                if (setHome) {
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(bitmapData)) {
                        if (target != -1) {
                            // A null crop hint uses the whole image, and true allows the wallpaper
                            // to be backed up; the flag limits this call to the home screen.
                            wallpaperManager.setStream(bais, null, true, WallpaperManager.FLAG_SYSTEM);
                        } else {
                            wallpaperManager.setStream(bais);
                        }
                    }
                }
                if (setLock) {
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(bitmapData)) {
                        wallpaperManager.setStream(bais, null, true, WallpaperManager.FLAG_LOCK);
                    }
                }

                runOnUiThread(() -> Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show());

            } catch (InterruptedException e) {
                // Restores the interrupt status so the executor thread still sees the
                // cancellation.
                Thread.currentThread().interrupt();
                AdLogger.exception("WallpaperDetail", "applyWallpaper interrupted", e);
                runOnUiThread(() -> Toast.makeText(this, "设置被取消", Toast.LENGTH_SHORT).show());
            } catch (ExecutionException | IOException | SecurityException e) {
                AdLogger.exception("WallpaperDetail", "applyWallpaper error", e);
                runOnUiThread(() -> Toast.makeText(this, "设置失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            } finally {
                if (futureTarget != null) {
                    // Runs in finally so the Glide request is released on success, on the early
                    // returns and after exceptions.
                    Glide.with(getApplicationContext()).clear(futureTarget);
                }
            }
        });
    }
}
